-- Migration 1: the wikid schema, as the code's SQL names it.
-- Settings that com.belnovia.util.keyList serves are the rows of settings(name, value).
-- Ids read with getBigDecimal are numeric; keys, PINs and codes written with setBytes are bytea.
-- full_domain, full_devicemap and full_usermap keep deleted rows (deleted = true);
-- domain, devicemap and usermap are the simple (updatable) views of the rows not deleted.

CREATE TABLE settings (
    name varchar(255) PRIMARY KEY,
    value varchar(1024)
);

CREATE TABLE cryptotype (
    id_cryptotype integer PRIMARY KEY,
    name varchar(64),
    keyalg varchar(64) NOT NULL,
    ciphertransformation varchar(128) NOT NULL
);

CREATE SEQUENCE full_domain_id_domain_seq;
CREATE TABLE full_domain (
    id_domain numeric PRIMARY KEY DEFAULT nextval('full_domain_id_domain_seq'),
    code varchar(64) NOT NULL,
    name varchar(255),
    ddname varchar(255),
    registered_url varchar(255),
    minpin integer DEFAULT 4,
    valid integer DEFAULT 60,
    maxbads integer DEFAULT 3,
    maxoffs integer DEFAULT 3,
    maxattempts integer DEFAULT 3,
    tacacs integer DEFAULT 0,
    lockrequired boolean DEFAULT false,
    clients_allowed bigint DEFAULT 0,
    publickey bytea,
    privatekey bytea,
    use_saml integer DEFAULT 0,
    saml_idp_url varchar(255),
    saml_assertion_timelimit integer DEFAULT 60,
    creation timestamp DEFAULT now(),
    deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX full_domain_code ON full_domain (code);
CREATE VIEW domain AS SELECT * FROM full_domain WHERE NOT deleted;

CREATE TABLE domain_keys (
    id_domain_keys serial PRIMARY KEY,
    id_domain numeric NOT NULL REFERENCES full_domain (id_domain),
    id_cryptotype integer NOT NULL REFERENCES cryptotype (id_cryptotype),
    dompublickey bytea,
    domprivatekey bytea,
    offlinekeysize integer DEFAULT 1024
);

CREATE TABLE devices (
    id_devices bigserial PRIMARY KEY,
    deviceid bigint NOT NULL UNIQUE,
    ckey bytea,
    id_cryptotype integer REFERENCES cryptotype (id_cryptotype),
    init_expire timestamp,
    client_type integer,
    lockcode varchar(255),
    last_activity timestamp,
    creation timestamp DEFAULT now()
);

CREATE SEQUENCE full_devicemap_id_devicemap_seq;
CREATE TABLE full_devicemap (
    id_devicemap numeric PRIMARY KEY DEFAULT nextval('full_devicemap_id_devicemap_seq'),
    deviceid bigint NOT NULL,
    domainid numeric NOT NULL,
    pin bytea,
    offkeypub bytea,
    offkeypriv bytea,
    bads integer DEFAULT 0,
    offs integer DEFAULT 0,
    status integer DEFAULT 1,
    init_expire timestamp,
    disable_date timestamp,
    disable_cause integer,
    creation timestamp DEFAULT now(),
    deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX full_devicemap_device ON full_devicemap (deviceid, domainid);
CREATE VIEW devicemap AS SELECT * FROM full_devicemap WHERE NOT deleted;

CREATE SEQUENCE full_usermap_id_usermap_seq;
CREATE TABLE full_usermap (
    id_usermap numeric PRIMARY KEY DEFAULT nextval('full_usermap_id_usermap_seq'),
    id_devicemap numeric NOT NULL,
    userid varchar(255) NOT NULL,
    bads integer DEFAULT 0,
    status integer DEFAULT 1,
    last_activity timestamp,
    creation timestamp DEFAULT now(),
    deleted boolean NOT NULL DEFAULT false
);
CREATE INDEX full_usermap_userid ON full_usermap (upper(userid));
CREATE VIEW usermap AS SELECT * FROM full_usermap WHERE NOT deleted;

CREATE TABLE curr_codes (
    id_curr_codes bigserial PRIMARY KEY,
    code integer NOT NULL,
    creation timestamp DEFAULT now(),
    expire timestamp,
    id_devicemap numeric NOT NULL
);

CREATE TABLE tempregcodes (
    id_tempregcodes bigserial PRIMARY KEY,
    regcode varchar(64),
    regcode256 varchar(64),
    id_devicemap numeric,
    expiration timestamp,
    embedded_id varchar(255)
);

CREATE TABLE pre_registration (
    id_pre_registration serial PRIMARY KEY,
    id_domain numeric,
    pre_registration_code varchar(255),
    id_usermap numeric,
    temp_name varchar(255),
    email_address varchar(255),
    creation timestamp DEFAULT now()
);

-- host.type: 1 RADIUS (subtype 1 auth, 2 accounting), 3 TACACS+
CREATE TABLE host (
    id_host serial PRIMARY KEY,
    name varchar(255),
    ip varchar(64),
    port integer,
    type integer,
    subtype integer,
    config text,
    multihome varchar(16),
    debug_level integer DEFAULT 0,
    restrict_nc varchar(255),
    enabled integer DEFAULT 1
);

CREATE TABLE network_client (
    id_nc serial PRIMARY KEY,
    name varchar(255),
    ip inet NOT NULL,
    secret varchar(255),
    enforced integer DEFAULT 0,
    domain varchar(64)
);

CREATE TABLE host_nc_map (
    id_host_nc_map serial PRIMARY KEY,
    host integer NOT NULL REFERENCES host (id_host),
    nc integer NOT NULL REFERENCES network_client (id_nc)
);

-- the network clients served by an enabled RADIUS host
CREATE VIEW radius_nc_view AS
    SELECT nc.id_nc, nc.ip, nc.name, nc.secret, nc.enforced, nc.domain FROM network_client nc
    WHERE EXISTS (SELECT 1 FROM host_nc_map m, host h
                  WHERE m.nc = nc.id_nc AND h.id_host = m.host AND h.type = 1 AND h.enabled = 1);

CREATE TABLE nc_return_attrib (
    id_nc_return_attrib serial PRIMARY KEY,
    id_nc integer NOT NULL REFERENCES network_client (id_nc),
    akey varchar(255),
    avalue varchar(1024)
);

CREATE TABLE wikid_group (
    id_wikid_group bigserial PRIMARY KEY,
    name varchar(255),
    precedence integer DEFAULT 0
);

CREATE TABLE user_group_map (
    id_user_group_map bigserial PRIMARY KEY,
    id_usermap numeric NOT NULL,
    id_wikid_group bigint NOT NULL REFERENCES wikid_group (id_wikid_group)
);

CREATE TABLE group_radius_attrib (
    id_group_radius_attrib bigserial PRIMARY KEY,
    id_wikid_group bigint NOT NULL REFERENCES wikid_group (id_wikid_group),
    akey varchar(255),
    avalue varchar(1024),
    vendor_id integer
);

-- users with a registered device
CREATE VIEW regdevice_view AS
    SELECT u.id_usermap, d.domainid, u.status, u.userid, u.bads, d.id_devicemap, d.deviceid
    FROM usermap u, devicemap d WHERE u.id_devicemap = d.id_devicemap;

-- id_usermap as text: the SAML code binds it with setString
CREATE VIEW usr_dev_dom AS
    SELECT u.id_usermap::text AS id_usermap, u.userid, u.status, d.id_devicemap, d.deviceid,
           m.id_domain, m.code, m.name
    FROM usermap u, devicemap d, domain m
    WHERE u.id_devicemap = d.id_devicemap AND d.domainid = m.id_domain;

CREATE TABLE saml_consumers (
    id serial PRIMARY KEY,
    target_url varchar(1024),
    service_url varchar(1024),
    p_name_target varchar(64),
    p_name_artifact varchar(64)
);

CREATE TABLE saml_sessions (
    id bigserial PRIMARY KEY,
    created_at timestamp DEFAULT now(),
    artifact varchar(255) NOT NULL,
    id_user varchar(64),
    expired_at timestamp,
    consumer_id integer,
    subject_ip varchar(64)
);

INSERT INTO cryptotype (id_cryptotype, name, keyalg, ciphertransformation)
    VALUES (1, 'RSA', 'RSA', 'RSA/ECB/PKCS1PADDING');

-- TTLs in minutes; LDAP_wauth_* point at the verification stand-in on this machine
INSERT INTO settings (name, value) VALUES
    ('UnRegDeviceTTL', '1440'),
    ('RegCodeTTL', '1440'),
    ('IncompDeviceTTL', '60'),
    ('DISABLE_UNREGED_PASSCODES', 'False'),
    ('DENY_UNVALIDATED_REQUESTS', 'False'),
    ('radKeyStore', '/opt/WiKID/private/localhost.p12'),
    ('localhost.p12PW', 'passphrase'),
    ('radMinPack', '20'),
    ('radMaxPack', '500'),
    ('LDAP_wauth_host', '127.0.0.1'),
    ('LDAP_wauth_port', '8388'),
    ('LDAP_wauth_server', '127000000001'),
    ('LDAP_wauth_kfile', '/opt/WiKID/private/localhost.p12'),
    ('LDAP_wauth_pass', 'passphrase');

GRANT SELECT, INSERT, UPDATE, DELETE ON ALL TABLES IN SCHEMA public TO wikidradserver;
GRANT USAGE, SELECT ON ALL SEQUENCES IN SCHEMA public TO wikidradserver;
