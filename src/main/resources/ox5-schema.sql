-- The tables and sequence of an Open-Xchange 5 calendar database that Ox5DaoJdbc reads and
-- writes, in their plainest form (PostgreSQL).
CREATE SEQUENCE serial_id;

CREATE TABLE oxfolder_tree (
    fuid integer PRIMARY KEY,
    fname text,
    parent integer,
    owner text,
    module text
);

CREATE TABLE prg_dates (
    intfield01 integer PRIMARY KEY,
    creating_date timestamp,
    created_from text,
    user_right text,
    group_right text,
    tid integer,
    fid text,
    timestampfield01 timestamp,
    timestampfield02 timestamp,
    field01 text,
    field02 text,
    field03 text,
    field05 text,
    field06 text,
    field07 text,
    field08 text
);

CREATE TABLE prg_date_rights (
    object_id integer,
    user_right text
);

CREATE TABLE prg_dates_members (
    object_id integer,
    member_uid text,
    member_name text,
    confirm text,
    pfid integer
);
