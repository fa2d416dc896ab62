-- Tables read by UserCertValidator.
-- c_name 'ca' rows hold the private CA certificate (DER) with c_status 'current' or 'oldwithnew'.
CREATE TABLE t_managementdat (
    c_name VARCHAR(32) NOT NULL,
    c_status VARCHAR(32) NOT NULL,
    c_cert BLOB NOT NULL
);

-- A user certificate's serial counts as valid only with c_status 2.
CREATE TABLE t_certstatus (
    c_serial BIGINT NOT NULL PRIMARY KEY,
    c_status INT NOT NULL
);
