-- Tables of kind MobileFirstRuntime: its server is not part of this tool set, so only the version table
-- that the tasks check is created. One statement per line.
CREATE TABLE SERVER_VERSION (VERSION VARCHAR(50) NOT NULL);
