-- Tables of kind MobileFirstConfig: its server is not part of this tool set, so only the version table
-- that the tasks check is created. One statement per line.
CREATE TABLE CS_VERSION (VERSION VARCHAR(50) NOT NULL);
