-- A few rows for the example (see README), loaded after src/main/resources/ox5-schema.sql:
-- alice's calendar folder, two meeting rooms and a weekly meeting on Mondays in Room Fjord.
INSERT INTO oxfolder_tree (fuid, fname, parent, owner, module) VALUES
    (100, 'Calendar', 1, 'alice', 'calendar'),
    (200, 'Room Fjord', 2, 'admin', 'calendar'),
    (201, 'Room Fjell', 2, 'admin', 'calendar');
INSERT INTO prg_dates (intfield01, fid, timestampfield01, timestampfield02, field01, field02, field03, field06) VALUES
    (nextval('serial_id'), '200', '2026-01-05 10:00', '2026-01-05 11:00', 'Weekly planning', 'Room Fjord', 'date1',
     'ds|weekly|t|1|weekly_day|2|u|' || (extract(epoch FROM timestamp '2030-01-01') * 1000)::bigint
     || '|s|' || (extract(epoch FROM timestamp '2026-01-05 10:00') * 1000)::bigint);
INSERT INTO prg_dates_members (object_id, member_uid, member_name, confirm, pfid) VALUES
    (currval('serial_id'), 'alice', 'Example, Alice', 't', 100);
