import com.renmeno.cmp.validator.PKIAuthenticator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Verifies a base64 or PEM message file against the private CA's database, with CRL checking for
 * public users.
 * Arguments: message-file jdbc-driver jdbc-url user password
 */
public class VerifyMessage
{
    public static void main(String[] args)
        throws Exception
    {
        String msg = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.US_ASCII);
        PKIAuthenticator auth = new PKIAuthenticator();
        auth.initPrivate(args[1], args[2], args[3], args.length > 4 ? args[4] : "");
        auth.initPublic(true);
        boolean ok = auth.verifyMessage(msg);
        System.out.println("verified: " + ok);
        if (ok)
        {
            System.out.println("data: " + new String(auth.getData(), StandardCharsets.UTF_8));
            System.out.println("real name: " + auth.getAltName());
        }
        else
        {
            System.out.println("error: " + auth.getError());
        }
    }
}
