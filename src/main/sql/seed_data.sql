-- Rebuild: rm -f src/main/assets/seed_data.db && sqlite3 src/main/assets/seed_data.db < src/main/sql/seed_data.sql
--
-- The database the app ships (assets/seed_data.db, copied to data.db by Database.createDataBase).
-- Schema: exactly Database.PATCH_CREATE_ALL, user_version = Database.DB_VERSION.
-- Rows are stored the way UpdateManager/Database.tempObjectInsert store them:
--   longitude = Utils.norm(longitude) (0..360; New Zealand's are already positive),
--   longitude_sq/latitude_sq = MarkersManager.calcLongitudeSq/calcLatitudeSq (computed below),
--   price/pets/booking = Database.SQL_UPDATE_OBJECTS_PARAMS over the features (computed below),
--   free/hide_* as 0/1, missing strings as NULL, modif of objects/rankings as given by the server,
--   modif of meta types/values as the server's "updated_at" date in milliseconds.
-- The update server's data (stubs/server/data) holds the same rows with the same ids.

PRAGMA user_version = 10;

CREATE TABLE t_objects(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,modif INTEGER DEFAULT 0,name TEXT NOT NULL,descr TEXT NULL,ranking INTEGER DEFAULT 0,address TEXT NULL,phone TEXT NULL,website TEXT NULL,mobile TEXT NULL,email TEXT NULL,longitude REAL NOT NULL,latitude REAL NOT NULL,region TEXT NOT NULL,type INTEGER DEFAULT 0,price INTEGER DEFAULT 0,pets pets,booking booking,longitude_sq INTEGER NOT NULL,latitude_sq INTEGER NOT NULL,free INTEGER DEFAULT 0,hide_multiple_photos INTEGER DEFAULT 0,hide_pricing_details INTEGER DEFAULT 0,hide_contact_details INTEGER DEFAULT 0,direct_booking_affiliate_link INTEGER DEFAULT 0);
CREATE TABLE t_images(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,thumb TEXT NULL,full TEXT NULL,UNIQUE (object_id,thumb,full) ON CONFLICT IGNORE);
CREATE TABLE t_activities(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,title TEXT NULL,descr TEXT NULL,slug TEXT NULL);
CREATE TABLE t_meta_types(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,descr TEXT NULL,name2 TEXT NULL,name_plural TEXT NULL,descr_plural TEXT NULL,modif INTEGER DEFAULT 0);
CREATE TABLE t_meta_values(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,type TEXT NULL,descr TEXT NULL,name2 TEXT NULL,val_from INTEGER NULL,val_to INTEGER NULL,val_bool INTEGER NULL,img_type TEXT NULL,img_name TEXT NULL,modif INTEGER DEFAULT 0);
CREATE TABLE t_areas(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,longitude REAL NULL,latitude REAL NULL,UNIQUE (name) ON CONFLICT REPLACE);
CREATE TABLE t_users(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name TEXT NULL,country TEXT NULL,sex INTEGER DEFAULT 0);
CREATE TABLE t_rankings(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,user_id INTEGER NOT NULL,comments TEXT DEFAULT '',rank INTEGER DEFAULT 0,modif INTEGER DEFAULT 0);
CREATE TABLE t_object_activity(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,activity_id INTEGER NOT NULL,UNIQUE(object_id,activity_id) ON CONFLICT REPLACE);
CREATE TABLE t_object_future(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,type_id INTEGER NOT NULL,value_id INTEGER NOT NULL,UNIQUE (object_id,type_id) ON CONFLICT REPLACE);
CREATE TABLE t_product(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,description TEXT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,summary TEXT NULL,object_id INTEGER NOT NULL,product_id INTEGER NOT NULL,UNIQUE (product_id) ON CONFLICT REPLACE);
CREATE TABLE t_product_image(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,full TEXT NULL,product_id INTEGER NOT NULL,thumb TEXT NOT NULL,UNIQUE (thumb,full) ON CONFLICT IGNORE);
CREATE TABLE t_package(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,description TEXT NULL,name TEXT NOT NULL,position INTEGER NOT NULL,price_amount REAL NULL,price_symbol TEXT NULL,product_id TEXT NULL);
CREATE TABLE t_deals(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,object_id INTEGER NOT NULL,name TEXT NOT NULL,short_name TEXT NOT NULL,description TEXT NULL,content TEXT NULL,discount_portion REAL NOT NULL,start_on TEXT NULL,end_on TEXT NULL,deal_type TEXT NOT NULL);
CREATE INDEX idx_t_rankings__id ON t_rankings(object_id);
CREATE INDEX idx_t_objects_longitude_sq ON t_objects(longitude_sq);
CREATE INDEX idx_t_objects_latitude_sq ON t_objects(latitude_sq);
CREATE INDEX idx_t_objects_type ON t_objects(type);
CREATE INDEX idx_t_objects_pets ON t_objects(pets);
CREATE INDEX idx_t_objects_booking ON t_objects(booking);
CREATE INDEX idx_t_objects_price ON t_objects(price);
CREATE INDEX idx_t_objects_modif ON t_objects(modif);
CREATE VIEW map_objects AS SELECT t_objects.* FROM t_objects;

-- Feature types and options (value type: 1 text, 2 range val_from..val_to, 3 yes/no val_bool).
-- Ids as Database.SpecificID and SquareLoader's filters name them.
INSERT INTO t_meta_types VALUES (1, 'Suitable for', 'Who can stay', NULL, 'Suitable for', NULL, 1672531200000);
INSERT INTO t_meta_types VALUES (2, 'Overnight cost', 'Price per person per night', NULL, 'Overnight costs', NULL, 1672531200000);
INSERT INTO t_meta_types VALUES (6, 'Dump station', 'Waste dump on site', NULL, 'Dump stations', NULL, 1672531200000);
INSERT INTO t_meta_types VALUES (19, 'Pets allowed', 'Dogs and other pets', NULL, 'Pets allowed', NULL, 1672531200000);
INSERT INTO t_meta_types VALUES (24, 'Managed by', 'Operator of the site', NULL, 'Managed by', NULL, 1672531200000);
INSERT INTO t_meta_types VALUES (25, 'Booking', 'Whether a booking is needed', NULL, 'Bookings', NULL, 1672531200000);
INSERT INTO t_meta_types VALUES (30, 'Showers', 'Hot showers', NULL, 'Showers', NULL, 1672531200000);

INSERT INTO t_meta_values VALUES (1, 'Yes', 'boolean', NULL, NULL, NULL, NULL, 1, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (2, 'No', 'boolean', NULL, NULL, NULL, NULL, 0, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (3, 'Free', 'string', 'No charge', NULL, NULL, NULL, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (4, 'Low', 'range', 'Low cost', NULL, 5, 15, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (5, 'High', 'range', 'Standard cost', NULL, 15, 40, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (7, 'Self-contained vehicles only', 'string', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (9, 'Tents', 'string', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (10, 'Tents, campervans and caravans', 'string', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (36, 'DOC standard campsite', 'string', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (41, 'Booking required', 'string', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (42, 'No booking needed', 'string', NULL, NULL, NULL, NULL, NULL, NULL, NULL, 1672531200000);
INSERT INTO t_meta_values VALUES (127, 'Premium', 'range', 'Premium cost', NULL, 40, 100, NULL, NULL, NULL, 1672531200000);

INSERT INTO t_activities VALUES (4115, 'Holiday parks', 'Holiday parks', 'Commercial holiday parks', 'holiday-parks');
INSERT INTO t_activities VALUES (4141, 'DOC', 'DOC visitor centres', 'Department of Conservation', 'doc');

-- Campgrounds (type 6 = category "camping-grounds"). 103 and 104 lie 80 m apart: one cluster
-- below RestrictedMapView.ZOOM_IGNORE_CLUSTERS. 101 has data for every details tab; 102 hides its
-- pricing and contact details; 105 is free and hides multiple photos. Otago's four, in _id order
-- (103, 104, Wanaka's 109, Cromwell's 110), outline a region around Arrowtown for LocationsManager.
INSERT INTO t_objects (_id, modif, name, descr, ranking, address, phone, website, mobile, email, longitude, latitude, region, type, longitude_sq, latitude_sq, free, hide_multiple_photos, hide_pricing_details, hide_contact_details, direct_booking_affiliate_link) VALUES
 (101, 1700000000, 'Harbourside Holiday Park', 'Beachfront holiday park on the North Shore, a short walk from cafes and the ferry.', 87, '22 The Promenade, Takapuna, Auckland', '+64 9 555 0101', 'https://www.campsites.example/harbourside', '+64 21 555 0101', 'stay@harbourside.example', 174.7740, -36.7900, 'Auckland', 6, 0, 0, 0, 0, 0, 0, 'https://www.campsites.example/book/101'),
 (102, 1700000000, 'Lakeshore Motor Camp', 'Quiet camp on the lake shore under the stars of the Mackenzie Basin.', 74, '5 Lakeside Drive, Tekapo, Canterbury', '+64 3 555 0102', 'https://www.campsites.example/lakeshore', NULL, 'info@lakeshore.example', 170.4700, -44.0046, 'Canterbury', 6, 0, 0, 0, 0, 1, 1, NULL),
 (103, 1700000000, 'Lakeview Holiday Park', 'Close to the town centre, with views over the lake and the gondola.', 82, '2 Brunswick Street, Queenstown, Otago', '+64 3 555 0103', 'https://www.campsites.example/lakeview', NULL, 'hello@lakeview.example', 168.6553, -45.0302, 'Otago', 6, 0, 0, 0, 0, 0, 0, NULL),
 (104, 1700000000, 'Creekside Camp', 'Sheltered sites along a creek, next door to the lakeside park.', 65, '54 Robins Road, Queenstown, Otago', '+64 3 555 0104', NULL, NULL, NULL, 168.6562, -45.0299, 'Otago', 6, 0, 0, 0, 0, 0, 0, NULL),
 (105, 1700000000, 'Forest Stream Campsite', 'Basic DOC campsite in native forest; toilets and stream water.', 58, 'Forest Road, Kerikeri, Northland', NULL, NULL, NULL, NULL, 173.7370, -35.2170, 'Northland', 6, 0, 0, 1, 1, 0, 0, NULL),
 (109, 1700000000, 'Lakefront Motor Camp', 'Grassy sites across the road from the lake, a short walk from town.', 78, '10 Lakeside Road, Wanaka, Otago', '+64 3 555 0109', NULL, NULL, NULL, 169.1350, -44.6970, 'Otago', 6, 0, 0, 0, 0, 0, 0, NULL),
 (110, 1700000000, 'Orchard Camp', 'Shady sites among fruit trees near the lake and the old town.', 70, '1 Alpha Street, Cromwell, Otago', '+64 3 555 0110', NULL, NULL, NULL, 169.2000, -45.0420, 'Otago', 6, 0, 0, 0, 0, 0, 0, NULL);

INSERT INTO t_object_activity (object_id, activity_id) VALUES (101, 4115), (102, 4115), (103, 4115), (104, 4115), (105, 4141), (109, 4115), (110, 4115);

INSERT INTO t_object_future (object_id, type_id, value_id) VALUES
 (101, 1, 10), (101, 2, 5), (101, 6, 1), (101, 19, 2), (101, 25, 41), (101, 30, 1),
 (102, 1, 10), (102, 2, 5), (102, 19, 1), (102, 25, 42),
 (103, 1, 10), (103, 2, 127), (103, 19, 2), (103, 25, 41), (103, 30, 1),
 (104, 1, 9), (104, 2, 4), (104, 19, 1),
 (105, 1, 7), (105, 2, 3), (105, 19, 2), (105, 24, 36), (105, 25, 42),
 (109, 1, 10), (109, 2, 5), (109, 19, 1),
 (110, 1, 9), (110, 2, 4), (110, 19, 2);

INSERT INTO t_images (object_id, thumb, full) VALUES
 (101, 'https://data.campsites.example/images/101-1-thumb.png', 'https://data.campsites.example/images/101-1.png'),
 (101, 'https://data.campsites.example/images/101-2-thumb.png', 'https://data.campsites.example/images/101-2.png'),
 (101, 'https://data.campsites.example/images/101-3-thumb.png', 'https://data.campsites.example/images/101-3.png'),
 (102, 'https://data.campsites.example/images/102-1-thumb.png', 'https://data.campsites.example/images/102-1.png'),
 (103, 'https://data.campsites.example/images/103-1-thumb.png', 'https://data.campsites.example/images/103-1.png'),
 (105, 'https://data.campsites.example/images/105-1-thumb.png', 'https://data.campsites.example/images/105-1.png');

-- Reviews: rank in percent like t_objects.ranking; users' sex 1 male, 2 female, 0 unknown.
INSERT INTO t_users VALUES (9001, 'kiwitraveller', 'New Zealand', 2);
INSERT INTO t_users VALUES (9002, 'vanlife_jo', 'Australia', 1);
INSERT INTO t_users VALUES (9003, 'campermum', 'Germany', 0);
INSERT INTO t_rankings VALUES (7001, 101, 9001, 'Great spot right by the beach, clean kitchen.', 100, 1699000000);
INSERT INTO t_rankings VALUES (7002, 101, 9002, 'Busy in summer but friendly staff.', 80, 1699100000);
INSERT INTO t_rankings VALUES (7003, 101, 9003, 'Showers could be warmer.', 80, 1699200000);
INSERT INTO t_rankings VALUES (7004, 102, 9002, 'Amazing night sky.', 80, 1699300000);
INSERT INTO t_rankings VALUES (7005, 103, 9001, 'Handy for town.', 80, 1699400000);
INSERT INTO t_rankings VALUES (7006, 105, 9003, 'Peaceful, bring insect repellent.', 60, 1699500000);

-- Pricing: products with images and packages (t_package.product_id is TEXT, as tempPackagesInsert stores it).
INSERT INTO t_product (description, name, position, summary, object_id, product_id) VALUES
 ('Flat grass site with power, close to the beach.', 'Powered site', 1, 'Power, water, up to 2 people', 101, 5001),
 ('Self-contained cabin with kitchenette and ensuite.', 'Beachfront cabin', 2, 'Sleeps 4, linen included', 101, 5002),
 ('Lake-facing site with power.', 'Lakeside site', 1, 'Power, up to 2 people', 102, 5102),
 ('Grass site without power.', 'Tent site', 1, 'Unpowered, up to 2 people', 103, 5003);
INSERT INTO t_product_image (full, product_id, thumb) VALUES
 ('https://data.campsites.example/images/p5001-1.png', 5001, 'https://data.campsites.example/images/p5001-1-thumb.png'),
 ('https://data.campsites.example/images/p5002-1.png', 5002, 'https://data.campsites.example/images/p5002-1-thumb.png'),
 ('https://data.campsites.example/images/p5002-2.png', 5002, 'https://data.campsites.example/images/p5002-2-thumb.png');
INSERT INTO t_package (description, name, position, price_amount, price_symbol, product_id) VALUES
 ('Per night, two adults', 'Standard night', 1, 45.0, '$', '5001'),
 ('Per night, extra adult', 'Extra person', 2, 18.0, '$', '5001'),
 ('Per night, up to 4 people', 'Cabin night', 1, 140.0, '$', '5002'),
 ('Seven nights for the price of six', 'Weekly stay', 2, 840.0, '$', '5002'),
 ('Per night, two adults', 'Lakeside night', 1, 38.0, '$', '5102'),
 ('Per night, one adult', 'Tent night', 1, 22.5, '$', '5003');

INSERT INTO t_deals (object_id, name, short_name, description, content, discount_portion, start_on, end_on, deal_type) VALUES
 (101, 'Midweek summer special', '20% off', 'Stay Sunday to Thursday and save', '<p>20% off powered sites, Sunday to Thursday nights.</p>', 0.2, '2024-01-01', '2030-12-31', 'FLAMING_HOT_DEALS'),
 (101, 'Stay longer', '3rd night free', 'Book three nights, pay for two', '<p>Third night free on all cabins.</p>', 0.33, '2024-01-01', '2030-12-31', 'ANYTIME_DEALS'),
 (103, 'Winter warmer', '15% off', 'Winter rates on premium sites', '<p>15% off from June to August.</p>', 0.15, '2024-06-01', '2030-08-31', 'ANYTIME_DEALS');

-- Grid of MarkersManager: must equal RestrictedMapView's MIN/MAX_LATITUDE, MIN/MAX_LONGITUDE,
-- MIN_ZOOM, MAX_ZOOM and MarkersManager.ELEMENTARY_SQ_COUNT (16). Cell width as MarkersManager's
-- static block computes it; (int) casts as CAST(... AS INTEGER) (both truncate toward zero).
CREATE TEMP TABLE grid AS SELECT -48.0 AS min_lat, -34.0 AS max_lat, 165.0 AS min_lon, 179.0 AS max_lon, 5 AS min_zoom, 18 AS max_zoom;
UPDATE t_objects SET
 longitude_sq = (SELECT CAST((t_objects.longitude - min_lon) / (max(max_lat - min_lat, max_lon - min_lon) / (1 << (max_zoom - min_zoom)) / 16) AS INTEGER) FROM grid),
 latitude_sq = (SELECT CAST((t_objects.latitude - min_lat) / (max(max_lat - min_lat, max_lon - min_lon) / (1 << (max_zoom - min_zoom)) / 16) AS INTEGER) FROM grid);

-- price, pets and booking from the features, as Database.SQL_UPDATE_OBJECTS_PARAMS derives them
-- (PrefsManager.FILTER_VALUE_NOT_ALLOW 0, ALLOW 1, IGNORE 2).
UPDATE t_objects SET
 price = CASE (SELECT value_id FROM t_object_future WHERE object_id = t_objects._id AND type_id = 2) WHEN 5 THEN 2 WHEN 127 THEN 5 WHEN 4 THEN 1 WHEN 3 THEN 0 ELSE 4 END,
 pets = CASE (SELECT value_id FROM t_object_future WHERE object_id = t_objects._id AND type_id = 19) WHEN 1 THEN 1 WHEN 2 THEN 0 ELSE 2 END,
 booking = CASE (SELECT value_id FROM t_object_future WHERE object_id = t_objects._id AND type_id = 25) WHEN 41 THEN 1 WHEN 42 THEN 0 ELSE 2 END;
