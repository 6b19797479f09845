#!/usr/bin/env python3
# Stands in for the app's prebuilt data: builds the small sample bus database, address database
# and busstops.json in src/main/assets (plain SQLite: the DB key is empty in the stand-in setting).
import json, math, os, sqlite3

ASSETS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "src", "main", "assets")

# bus_stop_id, description, road, lat, lng
STOPS = [
    ("10011", "Central Stn Exit A", "Central Avenue", 1.30250, 103.85150),
    ("10021", "Opp Central Stn", "Central Avenue", 1.30320, 103.85280),
    ("10031", "Riverside Stn", "Riverside Drive", 1.29550, 103.84680),
    ("10041", "Bef Market St", "Market Street", 1.29850, 103.85450),
    ("10051", "Blk 12 Kampong Lane", "Kampong Lane", 1.30600, 103.84800),
    ("10061", "Hillview Sch", "Hillview Road", 1.31000, 103.85700),
    ("20011", "Westlake Int", "Westlake Road", 1.33520, 103.72050),
    ("20021", "Tanjong Heights Stn", "Tanjong Heights Avenue", 1.31480, 103.78030),
    ("30011", "Northgate Int", "Northgate Drive", 1.43520, 103.83850),
    ("30021", "Greenwood Pk", "Greenwood Avenue", 1.38000, 103.84500),
    ("40011", "Seaview Stn", "Seaview Road", 1.33480, 103.93980),
    ("40021", "Stadium Park Stn", "Stadium Way", 1.30280, 103.87550),
    ("50011", "Harbour Point Stn", "Harbour Road", 1.28220, 103.85380),
    ("50021", "Garden Hill Stn", "Garden Hill Road", 1.32220, 103.81480),
    ("60011", "Eastbridge Rd", "Eastbridge Road", 1.31500, 103.90500),
    ("60021", "Hijau Ave", "Lorong Hijau", 1.39500, 103.87000),
]

# bus_service_num, bus_type, wab, hide_show, first/last bus (weekday, sat, sun), direction 1 stops
# (direction 2 runs the reverse, with the stops given in ALT on the other side of the road)
SERVICES = [
    ("12", "SBS", "1", "0", ("0530", "2330", "0530", "2330", "0600", "2330"),
     ["20011", "20021", "50021", "10051", "10011", "10041", "50011"]),
    ("36", "SMRT", "1", "0", ("0545", "0015", "0545", "0015", "0615", "0015"),
     ["30011", "30021", "10061", "10021", "10031"]),
    ("61", "SBS", "0", "0", ("0600", "2300", "0600", "2300", "0630", "2300"),
     ["10031", "10041", "40021", "60011", "40011"]),
    ("170", "SMRT", "1", "1", ("0520", "2345", "0520", "2345", "0550", "2345"),
     ["20011", "20021", "50021", "30021", "30011"]),
    ("857", "SMRT", "0", "0", ("0600", "2350", "0600", "2350", "0630", "2350"),
     ["30011", "60021", "40021", "10041", "50011"]),
]
ALT = {"10011": "10021", "10021": "10011"}
SHOW_TIMINGS = {"20011", "30011", "10011"}
NO_DISTANCE = ("857", 2, "30011")  # one row with STOP_DISTANCE "-"

# block, building, road, postal code, lat, lng
ADDRESSES = [
    ("1", "Central Mall", "Central Avenue", "189001", 1.30310, 103.85240),
    ("3", "Central Tower", "Central Avenue", "189003", 1.30220, 103.85100),
    ("12", "Kampong Lane Court", "Kampong Lane", "189112", 1.30590, 103.84820),
    ("14", "", "Kampong Lane", "189114", 1.30640, 103.84760),
    ("8", "Market Square", "Market Street", "189208", 1.29870, 103.85500),
    ("20", "Riverside Point", "Riverside Drive", "169020", 1.29520, 103.84620),
    ("22", "Riverside Residences", "Riverside Drive", "169022", 1.29480, 103.84700),
    ("5", "Hillview Primary School", "Hillview Road", "189305", 1.31020, 103.85730),
    ("1", "Harbour Point Centre", "Harbour Road", "098001", 1.28240, 103.85420),
    ("9", "Harbour Ferry Terminal", "Harbour Road", "098009", 1.28150, 103.85500),
    ("2", "Westlake Plaza", "Westlake Road", "609002", 1.33540, 103.72080),
    ("101", "", "Westlake Road", "609101", 1.33600, 103.72200),
    ("7", "Tanjong Heights Mall", "Tanjong Heights Avenue", "129007", 1.31460, 103.78060),
    ("30", "Garden Hill Park", "Garden Hill Road", "259030", 1.32250, 103.81420),
    ("4", "Northgate Point", "Northgate Drive", "739004", 1.43540, 103.83820),
    ("215", "", "Greenwood Avenue", "289215", 1.38020, 103.84550),
    ("1", "Stadium Arena", "Stadium Way", "397001", 1.30310, 103.87520),
    ("6", "Seaview Hub", "Seaview Road", "469006", 1.33460, 103.93950),
    ("40", "Eastbridge Gardens", "Eastbridge Road", "419040", 1.31520, 103.90540),
    ("88", "Hijau Court", "Lorong Hijau", "569088", 1.39520, 103.87030),
]


def km(a, b):
    (la1, lo1), (la2, lo2) = a, b
    x = math.radians(lo2 - lo1) * math.cos(math.radians((la1 + la2) / 2))
    return math.hypot(x, math.radians(la2 - la1)) * 6371 * 1.3


def fresh(name):
    path = os.path.join(ASSETS, name)
    if os.path.exists(path):
        os.remove(path)
    return sqlite3.connect(path)


def main():
    os.makedirs(os.path.join(ASSETS, "autoupdate_data"), exist_ok=True)
    pos = {s[0]: (s[3], s[4]) for s in STOPS}

    db = fresh("SMRTConnect_2024_1_01_x.sqlite")
    # column layout of DataHelper's CREATE strings: rowid, then the key
    db.executescript("""
        CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
        INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE bus_services(rowid INTEGER PRIMARY KEY AUTOINCREMENT,
            bus_service_num TEXT NOT NULL, bus_type TEXT NOT NULL, wab TEXT, hide_show TEXT);
        CREATE TABLE bus_stops(rowid INTEGER PRIMARY KEY AUTOINCREMENT,
            bus_stop_id TEXT NOT NULL, description TEXT NOT NULL, desc_index TEXT NOT NULL,
            road TEXT NOT NULL, lat REAL, lng REAL);
        CREATE TABLE bus_routes(rowid INTEGER PRIMARY KEY AUTOINCREMENT, bus_direction INTEGER NOT NULL,
            route_seq INTEGER NOT NULL, bus_service_num TEXT NOT NULL, bus_stop_id TEXT NOT NULL,
            bus_type TEXT NOT NULL, first_bus_sat TEXT, first_bus_sun TEXT, first_bus_weekday TEXT,
            last_bus_sat TEXT, last_bus_sun TEXT, last_bus_weekday TEXT, STOP_DISTANCE TEXT NOT NULL,
            show_bus_stop_timings INTEGER NOT NULL);
        PRAGMA user_version = 2;
    """)
    for i, (sid, desc, road, lat, lng) in enumerate(STOPS, 1):
        db.execute("INSERT INTO bus_stops(rowid, bus_stop_id, description, desc_index, road, lat, lng) "
                   "VALUES (?,?,?,?,?,?,?)", (i, sid, desc, desc[0], road, lat, lng))
    for i, (num, typ, wab, hide, times, stops) in enumerate(SERVICES, 1):
        db.execute("INSERT INTO bus_services(rowid, bus_service_num, bus_type, wab, hide_show) VALUES (?,?,?,?,?)",
                   (i, num, typ, wab, hide))
        fwd, fsat, fsun = times[0], times[2], times[4]
        lwd, lsat, lsun = times[1], times[3], times[5]
        for direction, seq in ((1, stops), (2, [ALT.get(s, s) for s in reversed(stops)])):
            dist = 0.0
            for n, sid in enumerate(seq):
                if n:
                    dist += km(pos[seq[n - 1]], pos[sid])
                text = "-" if (num, direction, sid) == NO_DISTANCE else "%.1f" % dist
                db.execute("INSERT INTO bus_routes(bus_direction, route_seq, bus_service_num, bus_stop_id, "
                           "bus_type, first_bus_sat, first_bus_sun, first_bus_weekday, last_bus_sat, "
                           "last_bus_sun, last_bus_weekday, STOP_DISTANCE, show_bus_stop_timings) "
                           "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                           (direction, n + 1, num, sid, typ, fsat, fsun, fwd, lsat, lsun, lwd, text,
                            1 if sid in SHOW_TIMINGS else 0))
    db.commit()
    db.close()

    db = fresh("SMRTConnect_address_2020_3_3.sqlite")
    db.executescript("""
        CREATE TABLE android_metadata (locale TEXT DEFAULT 'en_US');
        INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE ZADDRESS (Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,
            ZADDRESS_ID INTEGER, ZLAT REAL, ZLNG REAL, ZBLOCK TEXT, ZBUILDING TEXT, ZFULL_ROAD TEXT,
            ZINDEX TEXT, ZPOSTAL_CODE TEXT, ZROAD TEXT);
        PRAGMA user_version = 1;
    """)
    for i, (block, building, road, postal, lat, lng) in enumerate(ADDRESSES, 1):
        db.execute("INSERT INTO ZADDRESS VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
                   (i, 1, 1, i, lat, lng, block, building, block + " " + road, road[0], postal, road))
    db.commit()
    db.close()

    with open(os.path.join(ASSETS, "autoupdate_data", "busstops.json"), "w") as f:
        json.dump([{"description": d, "bus_stop_id": s, "lat": la, "lng": lo, "road": r}
                   for s, d, r, la, lo in STOPS], f, indent=1)
        f.write("\n")


if __name__ == "__main__":
    main()
