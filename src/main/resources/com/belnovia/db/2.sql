-- Migration 2: the tables log4j's DBAppender (apache-log4j-extras) writes and LogExporter archives.
-- event_id comes first: with getGeneratedKeys the appender takes the first returned column as the id.

CREATE SEQUENCE logging_event_id_seq MINVALUE 1 START 1;

CREATE TABLE logging_event (
    event_id bigint DEFAULT nextval('logging_event_id_seq') PRIMARY KEY,
    sequence_number bigint NOT NULL,
    "timestamp" bigint NOT NULL,
    rendered_message text NOT NULL,
    logger_name varchar(254) NOT NULL,
    level_string varchar(254) NOT NULL,
    ndc text,
    thread_name varchar(254),
    reference_flag smallint,
    caller_filename varchar(254) NOT NULL,
    caller_class varchar(254) NOT NULL,
    caller_method varchar(254) NOT NULL,
    caller_line char(4) NOT NULL
);
CREATE INDEX logging_event_timestamp ON logging_event ("timestamp");

CREATE TABLE logging_event_property (
    event_id bigint NOT NULL REFERENCES logging_event (event_id),
    mapped_key varchar(254) NOT NULL,
    mapped_value text,
    PRIMARY KEY (event_id, mapped_key)
);

CREATE TABLE logging_event_exception (
    event_id bigint NOT NULL REFERENCES logging_event (event_id),
    i smallint NOT NULL,
    trace_line text NOT NULL,
    PRIMARY KEY (event_id, i)
);

GRANT SELECT, INSERT, UPDATE, DELETE ON logging_event, logging_event_property, logging_event_exception TO wikidradserver;
GRANT USAGE, SELECT ON SEQUENCE logging_event_id_seq TO wikidradserver;
