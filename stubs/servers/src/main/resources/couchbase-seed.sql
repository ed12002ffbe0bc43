-- Seed for the Couchbase query service stand-in (stubs.couchbase.CouchbaseQueryServer), run by H2:
-- each schema is a bucket (scope _default), each table a collection, each CREATE INDEX a
-- secondary index. The rows are made up.
CREATE SCHEMA travel;

CREATE TABLE travel.airline (
    id VARCHAR(20) PRIMARY KEY,
    name VARCHAR(100) NOT NULL,
    iata VARCHAR(3),
    country VARCHAR(50),
    founded INTEGER,
    active BOOLEAN,
    fleet JSON,
    hubs VARCHAR(3) ARRAY
);
CREATE INDEX def_airline_country_name ON travel.airline(country, name);

INSERT INTO travel.airline VALUES
    ('airline_1', 'Aurora Air', 'AU', 'Norway', 1998, TRUE, JSON '{"size":12,"types":["A320","A321"]}', ARRAY['OSL','TRD']),
    ('airline_2', 'Blue Kestrel', 'BK', 'Canada', 2004, TRUE, JSON '{"size":7,"types":["DH8D"]}', ARRAY['YVR']),
    ('airline_3', 'Cedar Wings', NULL, 'Lebanon', 1971, FALSE, NULL, NULL);

CREATE TABLE travel.route (
    id VARCHAR(20) PRIMARY KEY,
    airline_id VARCHAR(20) NOT NULL,
    src VARCHAR(3) NOT NULL,
    dst VARCHAR(3) NOT NULL,
    distance DECIMAL(8, 1),
    stops INTEGER
);
CREATE INDEX def_route_src_dst ON travel.route(src, dst);

INSERT INTO travel.route VALUES
    ('route_1', 'airline_1', 'OSL', 'TRD', 391.4, 0),
    ('route_2', 'airline_1', 'TRD', 'BOO', 472.0, 0),
    ('route_3', 'airline_2', 'YVR', 'YYC', 686.3, 1);

CREATE SCHEMA shop;

CREATE TABLE shop.orders (
    id BIGINT PRIMARY KEY,
    customer VARCHAR(50),
    total DECIMAL(10, 2),
    placed TIMESTAMP
);

INSERT INTO shop.orders VALUES
    (1, 'Ines', 42.50, TIMESTAMP '2026-01-05 10:15:00'),
    (2, 'Oskar', 7.00, TIMESTAMP '2026-02-11 16:40:00');
