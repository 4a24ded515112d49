-- The options database, created by OptionsDatabase.Schema
-- tables: json documents by name (the location repository under "location")
CREATE TABLE tables (
    key TEXT NOT NULL PRIMARY KEY,
    value TEXT NOT NULL
);
-- locations: a location's json by its id
CREATE TABLE locations (
    key TEXT NOT NULL PRIMARY KEY,
    value TEXT NOT NULL
);
