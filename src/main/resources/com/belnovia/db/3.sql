-- Migration 3: every domain carries a device domain name; Reporter, DomainListTransaction and
-- DeviceTransactionExec read ddname as a non-null string.
ALTER TABLE full_domain ALTER COLUMN ddname SET DEFAULT '';
UPDATE full_domain SET ddname = '' WHERE ddname IS NULL;
