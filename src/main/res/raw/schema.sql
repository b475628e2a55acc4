-- The app's one database: every table the notes and forms modules read.
CREATE TABLE launchers (id TEXT PRIMARY KEY, eventid TEXT, moduletypeid TEXT, groupid TEXT, title TEXT, type TEXT, formid TEXT);
CREATE TABLE note (id TEXT PRIMARY KEY, eventid TEXT, type TEXT, typeid TEXT, title TEXT, moduletypeid TEXT);
CREATE TABLE catalog (id TEXT PRIMARY KEY, eventid TEXT, name TEXT, title TEXT);
CREATE TABLE groups (id TEXT PRIMARY KEY, parentid TEXT, name TEXT);
CREATE TABLE groupitems (groupid TEXT, itemid TEXT, itemtable TEXT);
CREATE TABLE speakers (id TEXT PRIMARY KEY, eventid TEXT, firstname TEXT, name TEXT);
CREATE TABLE registrant (id TEXT PRIMARY KEY, eventid TEXT, name TEXT);
CREATE TABLE formscreens (id TEXT PRIMARY KEY, formid TEXT, sortorder INTEGER);
CREATE TABLE formfields (id TEXT PRIMARY KEY, formscreenid TEXT, sortorder INTEGER, formfieldtypeid TEXT, label TEXT, required TEXT, sticky TEXT, placeholder TEXT, defaultvalue TEXT);
CREATE TABLE formfieldoptions (id TEXT PRIMARY KEY, formfieldid TEXT, value TEXT, sortorder INTEGER, isotheroption TEXT, formflow_nextscreenid TEXT);
CREATE TABLE formsubmissions (id INTEGER PRIMARY KEY AUTOINCREMENT, formid TEXT, data TEXT);
