/*
 * The project's stand-in backend: replaces the tracking service's HTTPS API that the app calls at
 * examplegeo.example, examplemonitor-ru.example and examplemonitor.example (WebApi), for runs and tests
 * on this machine. JDK only, state in memory, seeded at start and by /_admin/reset.
 *
 *   java stubs/server/src/Server.java <workdir> [config.properties]   start (needs root for port 443)
 *   java stubs/server/src/Server.java --wait <workdir>                 wait until that server is ready
 * Settings (config file, overridden by -D): port (443), bind (127.0.0.1; "auto" = a random 127.x.y.z, so
 * parallel runs do not collide), move.seconds (5; 0 = trackers stand still), ver.<app> = name|apk|versionCode.
 * At start it writes into <workdir>: server.p12 (self-signed key whose SANs are the host names), truststore
 * (the JDK's cacerts + that certificate, password changeit), hosts (the host names -> bind address), ready
 * (its pid), server.log (one line per request). A JVM reaches it with
 *   -Djdk.net.hosts.file=<workdir>/hosts -Djavax.net.ssl.trustStore=<workdir>/truststore -Djavax.net.ssl.trustStorePassword=changeit
 *
 * Seed: demo@example.com / demo (trackers Car, Phone, NoFix, Old (disabled), Trial (test drive); sees Van of secure@example.com; Car has the share link a1b2c3d4e5f6,
 * parameter fuel, table tank, odometer 1 at 12500 km with service event e1, the notification speed max 90; Phone is the phone tracker app
 * "RealTimeTracker Android" with its settings and commands),
 * secure@example.com / secure (two-factor code), banned@example.com / banned, guest sees the demo tracker
 * 86456123453142658763587 (owner "robot"). Moving trackers advance every move.seconds.
 * Nothing is paid: every account, seeded or new, is on tariff 4 Free with no money and its trackers are unpaid (status 0; Trial stays a
 * test drive); only test code makes an account paid (/_admin/pay). Account records (rttinfo.php): demo balance 0.00 RUB, country ru,
 * pin 0, rst 00000000, notrack 0, chat 0, open start/stop, server [1,Main], cdev 4, no app password, no IMEI check (also a new account's);
 * secure balance -25.00 EUR (in debt), country de, pin 1, rst 00000010, chat 1, start 2025-01-01, servers [1,Main],[2,Europe] (default 2),
 * cdev 2, app password 1234, IMEI check on; banned 0 USD, rst 11111111, cdev 1. The demo tracker is paid (status 1).
 * Each tracker has its own altitude, battery, satellites, GSM level; its stored points keep the values it had at each.
 * demo@example.com and secure@example.com are friends (so Van is shown to demo; Car, Phone, NoFix to no friend yet).
 *
 * Every call: POST form fields (application/x-www-form-urlencoded) or GET query, any of the host names.
 * passmd (or pass) = MD5 hex of the password, as CustomTools.getMD5String gives it.
 * Text codes: 1000 ok, 1001 empty login/password (or already confirmed), 1002 wrong password, 1003 unknown
 * login (regacc: login taken), 1004 banned, 1005 two-factor code needed or wrong, 1006 registration not
 * confirmed, 1007 wrong confirmation/restore code.
 *
 * | path (WebApi constant)              | params                          | reply |
 * |-------------------------------------|---------------------------------|-------|
 * | GET /ver.php?app=md or hmd          | app                             | name|apk|sizeBytes|versionCode (size of <workdir>/<apk>, 0 if absent); GET /<apk> downloads it |
 * | /rttcheckuser.php (REG_CHECK_USER)  | username, passmd, [code = 2FA]  | "1000 <m_platform>" or a code; a 2FA account gets 1005 until one right code, then 1000 |
 * | /rttinfo.php (RTT_INFO)             | username, passmd, [lang, imei]  | {"result":"1000","balance","tarid","tarname","tarcost","tarfree"(tariff type: 3 the paid tariffs (track calendar, zones 1-3, deleting points), 4 the free one),"vlt","pin","rst"(restriction digits),"country","defaultserver","servers":[[id,name,ip]],"apppass"(the app password, null none),"checkimei"(null unless the account checks the IMEI: 1102 the imei is its own tracker's, 1103 another account's, 1104 unknown, 1105 unknown at the tracker limit),"notrack","chat","start","stop","cdev"(tracker limit)} or {"result":code}; all from the account's record (see Seed) |
 * | /viewer_devices.php (VIEW_DEVICE)   | username (or guest), passmd     | {"result":"ok","cdev"(the account's tracker limit; guest 4),"apppass"(as rttinfo.php),"Data":[{"username"(owner login),"code","imei","device","devname","icon","enable","testdevice","groupid","groupname","date"(test drive start, "yyyy-MM-dd HH:mm:ss"),"phone","visible", to the owner also the saved settings "ktime","kdist","kspeed","viewtime","sorttrack","server","rprotocol","rhost","rport","rimei","retrans"(1 host and port set),"memo","sim1num",...}]}; {"result":"001","cdev"} no trackers; {"result":"002"} bad login |
 * | /devhdlist_set.php (HIDE_TRACKER)   | username, passmd, code, visible (0 hide, 1 show) | "ok", or "002" bad login, "003" unknown code |
 * | /viewer_coos_s.php (VIEW_DEVICE_POSITION) | username (or guest), pass (not for guest), code = codes joined by ";" (an owner may give an IMEI: the reply's code is then that IMEI; an external link's code gives its tracker under that code while the link's period is open), tgst, tgsv, ... | JSON array, one object per visible requested code: {"code","result":0,"cdev","lat","lng","d":"yyyy-MM-dd","t":"HH:mm:ss","utc"(ms),"diff_time"(s),"act"(1 <10 min, 2 <1 h, 3),"gpslbs"("A"; "s" with lat=lng=1.1 = no data),"speed","azimuth","altitude","battery"(V),"perbattery"(%),"gpsquantity","gsmlevel"(the tracker's stored values),"device","devname","username","enabled"(0 disabled),"status"(1 paid, 0 unpaid: today's track only),"id","eventcode"(the journal type of the event at the tracker's latest point, "" none),"wieventcode"(2 an event, 1 none),"eventtext"(the event's text, only with an event),"sos"(1 raised)}; cdev as in the device list; bad login: [{"code":c,"result":1}] per code |
 * | /rttlink2.php (RTT_LINK)            | username, passmd, act, imei (a tracker the account owns) | [{"result":1001}] bad login, [{"result":1003}] not the owner's tracker or unknown link code |
 * |                                     | act=list                        | [{"result":1000},[{"id","code","pass","comment","start","stop"("yyyy-MM-dd HH:mm:ss"; "0000-00-00 00:00:00" open),"notrack","chat","networklink","valid"(now inside the period)}]] |
 * |                                     | act=add, mode (0 new, 1 change the link code), name, lpass, start, stop ("yyyy-MM-dd HH:mm[:ss]" or "" open), network, notrack, chat | [{"result":1000}] |
 * |                                     | act=delete, code (codes joined by ",") | [{"result":1000}] |
 * | /regacccheckserver.php              | server                          | 1000 known platform, 1001 unknown |
 * | /regacc.php (REG_ACCOUNT)           | username, passmd                | 1000 (account waits for its code), 1001, 1003 |
 * | /regaccresend.php                   | username, passmd                | 1000 new code, 1001 already confirmed, 1002, 1003 |
 * | /regaccend.php (REG_ACCOUNT_END)    | username, passmd, code          | 1000 confirmed, 1001, 1002, 1003, 1007 |
 * | /regaccchecenabled.php (REG_CONFIRM)| username, passmd                | 1000 still unconfirmed, 1001 confirmed, 1002, 1003 |
 * | /phpb/tparam.php (TPARAM)           | act=test                        | [{"result":"1000"}] |
 * |                                     | act=restore, username (login or e-mail), [server] | ["{\"code\":<request id>,\"result\":1000,\"username\":<login>}"] (result 1003 unknown) |
 * |                                     | act=newpass, code (request id), answer (mailed code), passmd (new) | ["{\"code\",\"result\":1000|1001|1007,\"username\"}"] |
 * |                                     | act=trackfriends, username, passmd, imei (a tracker the account owns) | [{"result":1000,"data":[{"login"(a friend of the account),"visible":0|1 (sees the tracker)}]}]; [{"result":1001}] bad login, [{"result":1003}] not the owner's tracker |
 * |                                     | act=settrackfriends, username, passmd, imei, friends (logins joined by ",", "" none), [lang] | [{"result":1000}]: exactly these friends see the tracker (their /viewer_devices.php lists it); 1001 bad login, 1003 not the owner's tracker or a login that is no friend |
 * | /tracker_saveSettings.php (TRACKER_SAVE_SETTINGS) | username, passmd, act, imei (a tracker the account owns), lang | [{"result":1001}] bad login, [{"result":1003}] not the owner's tracker, unknown param or model id |
 * |                                     | act=param, param, value         | [{"result":1000}]; param_set_name/_model (id of act=models)/_icon/_phone ("phone,more,...": the first is the list's phone) change the device list, the other params (ktime, kdist, kspeed, viewtime, sorttrack, server) are kept in the tracker's params |
 * |                                     | act=simmemo, memo, sim1num, sim1desc, sim2num, sim2desc | [{"result":1000}], kept in params |
 * |                                     | act=retrans, rprotocol, rhost, rport, rimei | [{"result":1000}], kept in params (empty host or port = off) |
 * |                                     | act=command, server             | [{"result":1000}], params "servercommand" = server |
 * |                                     | act=delete                      | [{"result":1000}], the tracker is gone |
 * | /phpb/tparam.php                    | act=models, username, passmd    | [{"result":1000},[{"id","name","server"(host name),"ip","port","testport"(1 = the port test is offered)}]]; [{"result":1001}] bad login |
 * |                                     | act=testport, imei, port        | [{"result":1000,"data":1,"port"(where the data came)}] data arrived from that IMEI (an /_admin/packet or a tracker with a fix), else "data":0 |
 * | /regdevice.php (REG_DEVICE)         | username, passmd, imei, model (id), name, testdevice (0/1), server | [{"result":1000}] tracker added to the account; [{"result":1001}] bad login; [{"result":1003}] IMEI taken, unknown model or a second test tracker |
 * | GET /_admin/packet?imei=&port=     |                                 | test hook: data from that IMEI arrived on that port (act=testport answers 1) |
 * |                                     | act=tariffs, username, passmd   | [{"result":1000},[{"id","name","cost"(hundredths),"tarfree"(tariff type: 3 the paid tariffs (track calendar, zones 1-3, deleting points), 4 the free one)}]]; bad login [{"result":code}] |
 * |                                     | act=settariff, username, passmd, tarid | charges (recorded for the finance documents) the new tariff's cost for the rest of the month (as act=enable): [{"result":1000}] (rttinfo.php then gives that tariff), 1003 unknown tariff, 1008 balance too low (nothing changes) |
 * |                                     | act=payment, username, passmd, sum, cert | no payment service here: [{"result":1007}] for a certificate (none is valid), else [{"result":1008}] not paid; the balance stays |
 * |                                     | act=group, username, passmd, group_id (0 = new), name, imei (the account's own, joined by ","; "" removes the group) | [{"result":1000,"group_id":id}]; [{"result":1001}] bad login, [{"result":1003}] unknown group or not the owner's tracker |
 * |                                     | act=enable (a disabled tracker) or act=pay (a test-drive tracker), username, passmd, imei, lang | charges (recorded) tarcost for the rest of the month (tarcost / days of month * days left), the tracker is then paid (status 1): [{"result":1000}]; pay: [{"result":1000},[{"pay":"12.34","currency"(the account's vlt)}]]; on the free tariff (type 4) nothing is charged or paid: enable turns the tracker on unpaid (status 0), pay is refused; 1001 bad login, 1003 not the owner's tracker, not disabled / not a test, balance too low, or pay on the free tariff |
 * | /phpb/tparam.php (TPARAM), sensor setup of a tracker the account owns | username, passmd, act, imei | [{"result":1001}] bad login, [{"result":1003}] not the owner's tracker |
 * |                                     | act=params / tables / odometers | [{"result":1000},[{"id","name","unit","divider","tar"(table id),"avg","avgwin"}]] / [..{"id","name","rows":[{"realValue","viewValue"}]}] / [..{"number"(1-3),"value","events":[{"id","odm","type","date","value","repeat","log","descr"}]}] |
 * |                                     | act=param_save / table_save (id, oldid ("" new) + the fields above; rows as JSON), event_save (id "" = new + the fields) | [{"result":1000}]; 1005 id or fields empty |
 * |                                     | act=param_delete / table_delete / event_delete, id; act=odometer_set, number, value | [{"result":1000}] |
 * | /phpb/tparam.php (TPARAM), sensor notifications | username, passmd, act, imei (a tracker the account owns) | [{"result":1001}] bad login, [{"result":1003}] not the owner's tracker |
 * |                                     | act=notify_list                 | [{"result":1000},[{"num","id"(parameter),"type"(2 e-mail,3 SMS,4 log,5 Telegram,6 Viber,7 VK,8 MAX),"min","max"("" = unset),"interval"(1 inside min..max),"percent","flapping"}]] |
 * |                                     | act=notify_add, [num (change that one)], id, type, min, max, interval, percent, flapping | [{"result":1000}] |
 * |                                     | act=notify_delete, num          | [{"result":1000}] |
 * | /rttconfig.php (GET_CONFIG)         | username, passmd, act, imei (the account's own phone tracker app) | [{"result":1001}] bad login, [{"result":1003}] not such a tracker, unknown id |
 * |                                     | act=get                         | [{"result":1000},[{"id","name","value"} settings],[{"id","name","value"("1" waits for the tracker)} commands]] |
 * |                                     | act=set, id, value; act=command, id | [{"result":1000}] |
 * | /viewer_coos_track_more.php (TRACKER_GET_TRACK) | username (or guest), passmd, code, from, to ("yyyy-MM-dd HH:mm:ss") | JSON array of the tracker's stored points in that time, oldest first, each as a position object ({"code","lat","lng","d","t","utc","speed","azimuth","altitude","battery","perbattery","gpsquantity","gsmlevel" (the tracker's values when the point was recorded),"gpslbs","id",...}); [] not visible; bad login [{"code":c,"result":1}]. Trackers with a fix are seeded with yesterday's and today's morning trips (08:00-09:58, every 2 min, a 20-minute stop 08:40-09:00); every move (move.seconds, /_admin/move) adds a point |
 * | /getParkingPoint.php (TRACKER_GET_PARKING) | username (or guest), passmd, code, from, to, park, shutdown (minutes) | [{"lat","lng","start","stop"("yyyy-MM-dd HH:mm:ss"),"minutes","type"}] computed from the points: type 1 a stop (speed < 3 within 50 m) of at least park minutes, type 2 a gap without points of at least shutdown minutes (engine off) |
 * | /getday.php (TRACKER_GET_DAYS)      | username (or guest), passmd, code (codes joined by ";") | ["yyyy-MM-dd",...] the days with points of the visible ones, sorted |
 * | /phpb/deletePoint.php (TRACKER_DELETE_POINTS) | username, passmd, code, date ("yyyy-MM-dd"), id, type (1 that point, 2 all points of the date) | "1000" deleted; "1001" bad login; "1002" not the owner's tracker; "1003" no such point / no points that day |
 * | /viewer4_get_alarm.php (TRACKER_GET_ALARM) | username, passmd, code | owner: {"result":"001","zone1".."zone4":"left;right;top;bottom" (north lat;south lat;west lon;east lon, "" none),"zone1_name"..,"listZONE_onoff1".. (1 on, 2 off),"ListNTF1".. (2 e-mail..8 MAX),"listZONE_tzone1".. (2 inside, 1 outside, 0 unknown),"ListON_onoff","ListON","ListOFF_onoff","ListOFF","ListSLEEP_onoff","ListSLEEP","time_off"}; [{"result":"003"}] the demo tracker or a friend's (may not be changed); [{"result":"002"}] bad login or unknown code. Seed: Car's zone 1 "Home" around its position, on, log |
 * | /tracker_saveZone.php (TRACKER_SAVE_ZONE) | username, passmd, code, zone (1-4), zonein (1|2), value ("left;right;top;bottom", zeros delete), name | [{"result":"1000"}]; [{"result":"002"}] bad login, unknown code or zone, bad value; [{"result":"003"}] not the owner's |
 * | /viewer_set_alarm.php (SET_ZONE)    | username, passmd, code, any of the alarm keys above except the zones and tzone (integers; zoneN_name text) | [{"result":"1000"}]; 002 / 003 as saveZone |
 * | GET /_admin/track?code=, /_admin/alarm?code= |                   | test hooks: all stored points of a tracker (as the track reply); its alarm object as the owner gets it |
 * | /phpb/tparam.php (TPARAM), web site sign-in | act=apptoken, username, passmd, apptoken | [{"result":1000}]: the token signs the account in on the site once within 60 s; [{"result":1001}] bad login |
 * | GET /index.php?username=&apptoken=  |                                 | the site: "signed in <login>" for a valid token (used up), else "sign in" |
 * | GET /_admin/apptoken?login=         |                                 | test hook: the account's last token, "" none |
 * | /phpb/tparam.php (TPARAM), profile (country, security, channels, friends) | username, passmd, act | objects {"result":1001|1002..} / arrays [{"result":...}] for a bad login |
 * |                                     | act=countries                   | {"result":"1000","countries":[{"code","country","currencies":[..],"default"}]} |
 * |                                     | act=country_check / country_set, country, vlt, hosting (1: only the currency may change) | ["{\"result\":1000,\"vlt\",\"balance\"(hundredths, converted),\"cc\"}"]; set changes the account's country, currency and balance (rttinfo.php gives them); 1028 unknown country or currency |
 * |                                     | act=channels                    | [{"result":1000,"phone_number","email","telegram","telegram_status",...,"max","max_status"}] |
 * |                                     | act=setemail, setphone, checkphone, settelegram, setviber, setvk, setmax; value | [{"result":1000,"paid":0|1|2}]; setphone sends an SMS code (first SMS free, paid 1; later ones paid 2, 5.00 charged), checkphone with it (10 min, 3 tries) sets the phone; 1027 in use, 1028 invalid, 1029 wrong code, 1030 expired, 1031 too many tries, 1032 not sent (balance) |
 * |                                     | act=friends, status (0 friends, 1 received, 2 sent) | [{"result":1000,"data":[logins] (0) or {login:{"status":n}}}] |
 * |                                     | act=friend_search, text         | [{"result":1000,"data":[{"login","friend":0|1}]}] (logins containing text, 4 letters at least, not the account's) |
 * |                                     | act=friend_invite / friend_cancel / friend_delete, login; friend_confirm, login, action (0 accept, 1 decline) | {"result":1000}; 1003 no such user or invitation, 1027 already friends or invited |
 * |                                     | act=friend_qr                   | [{"result":1000,"code","expire"}] the account's QR invitation code (10 minutes) |
 * |                                     | act=friend_qr_invite, login, code (login's QR code) | {"result":1000} friends at once; 1003 unknown login, 1007 wrong or expired code |
 * |                                     | act=passchange, oldpass, newpass (MD5) | [{"result":1000}] the new password logs in, the old one not; 1002 wrong old password, 1005 empty |
 * |                                     | act=auth2, mode (1 on: the login asks a code, 2 off, 3 key, 4 e-mail, 5 state) | [{"result":1000,"enabled":0|1,"mode":3|4}] |
 * | /api/v1.1/finance (FINANCE)         | username, passmd, action        | {"result":1001..} bad login |
 * |                                     | action=invoices, acts or certificates; period (yyyy-MM), page, rebuild (they are made anew on every call) | {"result":1000,"page","pages","data":[{"id","number","date","sum","currency","status"("1" paid)}]} (10 a page), made from the month's recorded charges (tariff change, enabling or paying a tracker, paid SMS): an invoice each (paid) and in the current month an open one for a debt; one act and one certificate of the month's sum; 1005 bad period |
 * |                                     | action=invoice_delete, id       | {"result":1000}; 1003 unknown or paid |
 * |                                     | action=pdf, id                  | {"result":1000,"name","pdf"(base64 of a PDF made for the document)}; 1003 unknown |
 * |                                     | action=company_get / company_set (the Company fields) | {"result":1000,"company":{...}} / {"result":1000}; 1005 a required field empty, 1010 INN not 10 or 12 digits |
 * | GET /_admin/code?login=&kind=sms, /_admin/profile?login= | | test hooks: the SMS code sent to confirm a phone; the account's profile (country, vlt, balance, channels, friends, invitations, auth2, company) |
 * | /api/v1.1/stationary_objects (STAT_OBJECTS) | username, passmd, action, app | the account's stationary objects; {"result":1001..1004} bad login (as rttcheckuser) |
 * |                                     | action=get, [page (from 1, 20 a page; none = all)] | {"result":1000,"count"(all the account's),"page","data":[{"id","type"(1 all trackers, 2 one tracker),"code"(its tracker code, "" type 1),"ident","name","icon","color","lat","lon"}]} |
 * |                                     | action=add / edit (id), name, type, code, icon, color, lat, lon | {"result":1000,"id"}; 1005 empty name or bad coordinates, 1003 unknown id or a tracker code the account does not see |
 * |                                     | action=delete, id               | {"result":1000}; 1003 unknown id |
 * | GET /api/v1.1/stationary_objects/icon_<icon>.png?color= |          | the marker image: a 32x32 PNG circle in that colour. Seed: demo has "Office" (type 1) where Car's seeded trips stop |
 * | /phpb/tparam.php (TPARAM) act=events | username, passmd, imei (IMEIs joined by ","; trackers the account sees), start, stop ("yyyy-MM-dd", days included), eventtype (-1 all), event (codes joined by ",", "" all) | [{"result":1000},{"imei","device","d","t","dEvent","tEvent"("yyyy-MM-dd","HH:mm:ss"),"text","eventtype","position":"lat,lon"},...] computed from the stored points: 1 entered / 2 left a geofence that is on, 3 speed over a "speed" notification's max, 4 a sensor notification's value (fuel) leaving min..max, 5 started moving, 6 stopped; [{"result":1001}] bad login. Points carry "engine" (1 moving, 0 standing) and "fuel" (litres: 50 at the day's first point, -0.4 a moving point, +20 at the day's fifth standing point) |
 * | GET /_admin/state, /_admin/reset, /_admin/code?login=&kind=reg|auth2|restore, /_admin/move?code=&lat=&lon=[&speed=&azimuth=&altitude=&battery=&perbattery=&gpsquantity=&gsmlevel=], /_admin/set?key=&value= | | test hooks: JSON dump, reseed, a code as text, move a tracker (a new point with its values), change a setting |
 * | GET /_admin/sos?code=&sos=1|0      |                                 | test hook: raise (1) or clear (0) a tracker's SOS (the positions' "sos") |
 * | GET /_admin/pay?login=[&tarid=][&balance=][&trackers=1] | | test hook, for test code only (no payment is taken here): the account's tariff, balance (hundredths) and, trackers=1, its trackers paid (status 1; a test drive stays one) |
 * | GET /_admin/set?key=down&value=<host names joined by ","> | | test hook: those API host names cannot be reached (every call but /_admin/* gets HTTP 503 and no body), as a domain that is down; value "" makes them reachable again (not undone by /_admin/reset) |
 * | GET /_admin/set?key=nofuel&value=<tracker codes joined by ","> | | test hook: those trackers' points carry "fuel" 0 (a sensor that reads nothing); value "" ends it (not undone by /_admin/reset) |
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    static final String[] HOSTS = {"examplegeo.example", "examplemonitor-ru.example", "examplemonitor.example"};
    static final String PW = "changeit", EMPTY_MD5 = md5(""), OPEN = "0000-00-00 00:00:00";
    static final Properties conf = new Properties();
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, Tracker> trackers = new LinkedHashMap<>();
    static final Map<Integer, Tariff> tariffs = new LinkedHashMap<>();
    static final Random rnd = new Random();
    /** Tracker models a tracker can be added as: id -> {name, server host, ip, port, testport}. */
    static final Map<Integer, String[]> models = new LinkedHashMap<>();
    /** IMEIs data arrived from (the port test), with the port. */
    static final Map<String, String> packets = new HashMap<>();
    static Path work;

    static class Account {
        String login, passmd, auth2, regCode, restoreId, restoreAnswer;
        boolean pending, banned, auth2ok;
        Set<String> hidden = new HashSet<>();
        Set<String> friends = new LinkedHashSet<>(); // confirmed friends, both ways
        int tarid = 4; // the free tariff, no money: nothing is paid until a test sets it (/_admin/pay)
        long balance; // hundredths
        /** What the account was charged, oldest first: {time (ms), what, sum (hundredths)}; the finance documents are made from them. */
        List<Object[]> charges = new ArrayList<>();
        /** The app password (null none) and whether the login checks the phone's IMEI (rttinfo.php's checkimei). */
        Integer apppass;
        boolean checkimei;
        int lastGroup;
        Map<Integer, String> groups = new TreeMap<>();
        /** What rttinfo.php gives of the account (a new account's defaults; seed() gives each seeded account its own): PIN login,
         *  restriction digits, no-track and chat flags, country and currency, the account's start and stop, its tracking servers
         *  ({id, name, ip}) and default one, and cdev, the tracker limit (also in the device list and positions). */
        int pin, notrack, chat, defaultServer = 1, cdev = 4;
        String rst = "00000000", country = "ru", vlt = "RUB", start = OPEN, stop = OPEN;
        List<Object[]> servers = new ArrayList<>(List.<Object[]>of(new Object[] {1, "Main", "127.0.0.1"}));
        Account(String login, String pass) { this.login = login; passmd = md5(pass); }
    }

    static class Tracker {
        String code, imei, owner, device, name, icon;
        double lat = 1.1, lon = 1.1, speed, azimuth;
        long fix, id;
        int test;
        Set<String> friends = new HashSet<>();
        List<Link> links = new ArrayList<>();
        String phone = "";
        /** Saved tracker settings (tracker_saveSettings.php) by name; /_admin/state shows them. */
        Map<String, String> params = new TreeMap<>();
        int enable = 1, group; // test = test-drive tracker, seven days from date
        /** status 1 a paid tracker, 0 an unpaid one (its track only for today); the last reported altitude (m), battery (V and %), satellites and GSM level; sos 1 raised. */
        int status, altitude, perbattery, gpsquantity, gsmlevel, sos;
        String battery = "0";
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Tracker(String code, String owner, String device, String name, String icon) {
            this.code = code; this.owner = owner; this.device = device; this.name = name; this.icon = icon;
            imei = "86" + code.substring(code.length() - 13);
        }
        Tracker at(double lat, double lon, double speed, long agoSec) {
            this.lat = lat; this.lon = lon; this.speed = speed; fix = System.currentTimeMillis() - agoSec * 1000; return this;
        }
    }


    /** A tariff as rttinfo.php gives it: cost in hundredths, type 4 = free. */
    record Tariff(int id, String name, int cost, int type) {}
    /** Sensor setup of a tracker (tparam.php): custom parameters, calibration tables, odometer values and events, each entry its form fields. */
    static class Sensors {
        List<Map<String, String>> params = new ArrayList<>(), tables = new ArrayList<>(), events = new ArrayList<>();
        double[] odometers = new double[3];
    }
    static final Map<String, Sensors> sensors = new LinkedHashMap<>();
    static final String[] PARAM_FIELDS = {"id", "name", "unit", "divider", "tar", "avg", "avgwin"}, TABLE_FIELDS = {"id", "name", "rows"},
            EVENT_FIELDS = {"id", "odm", "type", "date", "value", "repeat", "log", "descr"};

    /** A share link of a tracker; start and stop "yyyy-MM-dd HH:mm:ss", "0000-00-00 00:00:00" = open. */
    static class Link {
        String code = String.format("%012x", rnd.nextLong() & 0xffffffffffffL), comment = "", pass = "", start = OPEN, stop = OPEN;
        int notrack, chat, network;
        boolean valid() {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            return (start.equals(OPEN) || now.compareTo(start) >= 0) && (stop.equals(OPEN) || now.compareTo(stop) <= 0);
        }
    }

    /** A sensor notification of a tracker (tparam.php act=notify_*); "" = unset. */
    static class Notify {
        int num, type = 4, interval;
        String id = "", min = "", max = "", percent = "", flapping = "";
    }

    /** Per tracker code: its notifications; the phone tracker app's settings (id -> {name, value}) and the ids of commands waiting for it. */
    static final Map<String, List<Notify>> notifies = new HashMap<>();
    static final Map<String, Map<String, String[]>> rttConf = new HashMap<>();
    static final Map<String, Set<String>> rttQueued = new HashMap<>();
    static final String[][] RTT_COMMANDS = {{"position", "Send the position now"}, {"restart", "Restart tracking"}, {"log", "Upload the log"}};

    public static void main(String[] a) throws Exception {
        boolean wait = a[0].equals("--wait");
        work = Paths.get(a[wait ? 1 : 0]).toAbsolutePath();
        Path ready = work.resolve("ready");
        if (wait) {
            for (int i = 0; i < 600; i++, Thread.sleep(100)) {
                try {
                    if (ProcessHandle.of(Long.parseLong(Files.readString(ready).trim())).map(ProcessHandle::isAlive).orElse(false)) return;
                } catch (IOException | NumberFormatException e) { /* not written yet */ }
            }
            throw new IllegalStateException("stand-in server in " + work + " did not start (its error is printed above)");
        }
        Files.createDirectories(work);
        Files.deleteIfExists(ready);
        conf.setProperty("port", "443");
        conf.setProperty("bind", "127.0.0.1");
        conf.setProperty("move.seconds", "5");
        if (a.length > 1) try (Reader r = Files.newBufferedReader(Paths.get(a[1]))) { conf.load(r); }
        for (String k : System.getProperties().stringPropertyNames()) conf.setProperty(k, System.getProperty(k));
        // the update packages /ver.php names: a placeholder of apk.bytes bytes where the work folder has none
        for (String k : conf.stringPropertyNames())
            if (k.startsWith("ver.")) {
                Path apk = work.resolve(conf.getProperty(k).split("\\|")[1]);
                if (!Files.exists(apk)) Files.write(apk, new byte[Integer.parseInt(conf.getProperty("apk.bytes", "2621440"))]);
            }
        String bind = conf.getProperty("bind");
        if (bind.equals("auto")) bind = "127." + rnd.nextInt(256) + "." + rnd.nextInt(256) + "." + (1 + rnd.nextInt(254));

        // certificate for the host names, a trust store holding it beside the usual CAs, and the hosts file
        String ks = work.resolve("server.p12").toString(), cer = work.resolve("server.cer").toString(), trust = work.resolve("truststore").toString();
        for (String f : new String[] {ks, cer, trust}) Files.deleteIfExists(Paths.get(f));
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOSTS[0],
                "-ext", "san=" + Arrays.stream(HOSTS).map(h -> "dns:" + h).collect(Collectors.joining(",")) + ",dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", ks, "-storepass", PW, "-keypass", PW);
        keytool("-exportcert", "-alias", "server", "-keystore", ks, "-storepass", PW, "-rfc", "-file", cer);
        Files.copy(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts"), Paths.get(trust));
        keytool("-importcert", "-noprompt", "-alias", "stand-in-server", "-file", cer, "-keystore", trust, "-storepass", PW);
        String hosts = bind + " " + String.join(" ", HOSTS) + "\n127.0.0.1 localhost";
        try { hosts += " " + InetAddress.getLocalHost().getHostName(); } catch (IOException e) { /* no host name */ }
        Files.writeString(work.resolve("hosts"), hosts + "\n");

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, PW.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PW.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        seed();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, Integer.parseInt(conf.getProperty("port"))), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        long step = Long.parseLong(conf.getProperty("move.seconds"));
        if (step > 0) Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> move(step), step, step, TimeUnit.SECONDS);
        Files.writeString(ready, String.valueOf(ProcessHandle.current().pid()));
        System.out.println("stand-in server on https://" + bind + ":" + conf.getProperty("port") + ", files in " + work);
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + ": " + out);
    }

    static synchronized void seed() {
        appTokens.clear();
        accounts.clear();
        trackers.clear();
        tariffs.clear();
        for (Tariff t : List.of(new Tariff(2, "Standard", 30000, 3), new Tariff(4, "Free", 0, 4), new Tariff(5, "Personal", 15000, 3), new Tariff(6, "Business", 60000, 3)))
            tariffs.put(t.id(), t);
        for (Account ac : List.of(new Account("demo@example.com", "demo"), new Account("secure@example.com", "secure"), new Account("banned@example.com", "banned")))
            accounts.put(ac.login, ac);
        accounts.get("secure@example.com").auth2 = code6();
        profiles.clear();
        profile(accounts.get("demo@example.com")).channels.put("email", "demo@example.com");
        accounts.get("banned@example.com").banned = true;
        for (Tracker t : List.of(
                new Tracker("86456123453142658763587", "robot", "GPS Robot", "Demo tracker", "2").at(55.7522, 37.6156, 30, 0),
                new Tracker("20000000000000000000001", "demo@example.com", "GPS tracker", "Car", "1").at(55.7601, 37.6250, 60, 0),
                new Tracker("20000000000000000000002", "demo@example.com", "RealTimeTracker Android", "Phone", "3").at(55.7400, 37.6000, 0, 1200),
                new Tracker("20000000000000000000003", "demo@example.com", "GPS tracker", "NoFix", "1"),
                new Tracker("20000000000000000000004", "secure@example.com", "GPS tracker", "Van", "4").at(59.9386, 30.3141, 40, 0)))
            trackers.put(t.code, t);
        trackers.get("20000000000000000000004").friends.add("demo@example.com");
        accounts.get("demo@example.com").friends.add("secure@example.com");
        accounts.get("secure@example.com").friends.add("demo@example.com");
        Link family = new Link();
        family.code = "a1b2c3d4e5f6";
        family.comment = "Family";
        family.pass = "1234";
        trackers.get("20000000000000000000001").links.add(family);
        models.clear();
        packets.clear();
        models.put(1, new String[] {"RealTimeTracker Android", HOSTS[2], "127.0.0.1", "", "0"});
        models.put(2, new String[] {"GPS tracker", HOSTS[2], "127.0.0.1", "5001", "1"});
        models.put(3, new String[] {"GPS Robot", HOSTS[2], "127.0.0.1", "5002", "1"});
        // tracker list: Old is disabled, Trial is a test-drive tracker two days into its seven
        for (Tracker t : List.of(new Tracker("20000000000000000000005", "demo@example.com", "GPS tracker", "Old", "1"),
                new Tracker("20000000000000000000006", "demo@example.com", "GPS tracker", "Trial", "1")))
            trackers.put(t.code, t);
        trackers.get("20000000000000000000005").enable = 0;
        trackers.get("20000000000000000000006").test = 1;
        trackers.get("20000000000000000000006").date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        sensors.clear();
        Sensors car = new Sensors();
        car.odometers[0] = 12500;
        car.params.add(new LinkedHashMap<>(Map.of("id", "fuel", "name", "Fuel", "unit", "l", "divider", "1", "tar", "", "avg", "0", "avgwin", "0")));
        car.tables.add(new LinkedHashMap<>(Map.of("id", "tank", "name", "Tank", "rows", "[{\"realValue\":\"0\",\"viewValue\":\"0\"},{\"realValue\":\"4095\",\"viewValue\":\"60\"}]")));
        car.events.add(new LinkedHashMap<>(Map.of("id", "e1", "odm", "1", "type", "1", "date", "2026-01-15", "value", "10000", "repeat", "", "log", "0", "descr", "Oil change")));
        sensors.put("20000000000000000000001", car);
        notifies.clear();
        rttConf.clear();
        rttQueued.clear();
        Notify speed = new Notify();
        speed.num = 1;
        speed.id = "speed";
        speed.max = "90";
        notifies.put("20000000000000000000001", new ArrayList<>(List.of(speed)));
        Map<String, String[]> conf = new LinkedHashMap<>();
        conf.put("interval", new String[] {"Send interval, s", "60"});
        conf.put("distance", new String[] {"Send distance, m", "100"});
        conf.put("accuracy", new String[] {"Minimal accuracy, m", "50"});
        rttConf.put("20000000000000000000002", conf);
        seedRecords();
        seedTracks();
        seedStatObjects();
    }

    /** Each seeded account's rttinfo.php record and each tracker's status and reported values. */
    static void seedRecords() {
        Account secure = accounts.get("secure@example.com"), banned = accounts.get("banned@example.com");
        // every account on the free tariff with nothing paid; secure: a German account in debt, with an app password and the IMEI check,
        // Russian denied, chat on, two servers, at most 2 trackers
        secure.balance = -2500;
        secure.apppass = 1234;
        secure.checkimei = true;
        secure.pin = 1;
        secure.rst = "00000010";
        secure.chat = 1;
        secure.country = "de";
        secure.vlt = "EUR";
        secure.start = "2025-01-01 00:00:00";
        secure.servers.add(new Object[] {2, "Europe", "127.0.0.2"});
        secure.defaultServer = 2;
        secure.cdev = 2;
        banned.rst = "11111111";
        banned.notrack = 1;
        banned.country = "us";
        banned.vlt = "USD";
        banned.stop = "2025-06-30 23:59:59";
        banned.cdev = 1;
        // code, status, altitude, battery, perbattery, satellites, GSM level; the accounts' trackers are unpaid (Trial a test drive), the demo tracker paid
        for (Object[] v : new Object[][] {{"86456123453142658763587", 1, 140, "4.0", 80, 10, 4}, {"20000000000000000000001", 0, 150, "4.1", 87, 9, 4},
                {"20000000000000000000002", 0, 172, "3.9", 64, 12, 3}, {"20000000000000000000003", 0, 0, "3.7", 41, 0, 2},
                {"20000000000000000000004", 0, 12, "12.6", 100, 7, 5}, {"20000000000000000000005", 0, 95, "3.5", 8, 5, 1},
                {"20000000000000000000006", 0, 210, "4.2", 96, 8, 4}}) {
            Tracker t = trackers.get((String) v[0]);
            t.status = (int) v[1];
            t.altitude = (int) v[2];
            t.battery = (String) v[3];
            t.perbattery = (int) v[4];
            t.gpsquantity = (int) v[5];
            t.gsmlevel = (int) v[6];
        }
    }

    /** Trackers with a speed go that far along their azimuth, turning 15 degrees a step. */
    static synchronized void move(long seconds) {
        for (Tracker t : trackers.values()) {
            if (t.speed <= 0 || t.fix == 0) continue;
            double km = t.speed * seconds / 3600, rad = Math.toRadians(t.azimuth);
            t.lat += km * Math.cos(rad) / 111.32;
            t.lon += km * Math.sin(rad) / (111.32 * Math.cos(Math.toRadians(t.lat)));
            t.azimuth = (t.azimuth + 15) % 360;
            t.fix = System.currentTimeMillis();
            t.id++;
            record(t);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), reply;
        int status = 200;
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery(), body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String kv : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        if (down(ex, path)) return;
        try {
            if (path.endsWith(".apk") && Files.isRegularFile(work.resolve(path.substring(path.lastIndexOf('/') + 1)))) {
                byte[] apk = Files.readAllBytes(work.resolve(path.substring(path.lastIndexOf('/') + 1)));
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, apk.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(apk); }
                return;
            }
            if (path.startsWith("/api/v1.1/stationary_objects/icon_") && path.endsWith(".png")) { // a stationary object's marker image
                byte[] png = statIcon(p.getOrDefault("color", "red"));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(png); }
                return;
            }
            reply = route(path, p);
            if (reply == null) { status = 404; reply = ""; }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = String.valueOf(e);
        }
        synchronized (Server.class) {
            Files.writeString(work.resolve("server.log"), ex.getRequestMethod() + " " + path + " " + p + " -> " + status + " "
                    + reply.substring(0, Math.min(300, reply.length())) + "\n", UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        byte[] out = reply.getBytes(UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (out.length > 0 && accept != null && accept.contains("gzip")) { // as a web server does when the client allows it
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(zipped)) { gz.write(out); }
            out = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", (reply.startsWith("{") || reply.startsWith("[") ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static synchronized String route(String path, Map<String, String> p) throws IOException {
        String user = p.getOrDefault("username", "").trim(), pass = p.getOrDefault("passmd", p.getOrDefault("pass", ""));
        Account ac = accounts.get(user);
        String check = user.isEmpty() || pass.isEmpty() || pass.equalsIgnoreCase(EMPTY_MD5) ? "1001" : ac == null ? "1003"
                : !ac.passmd.equalsIgnoreCase(pass) ? "1002" : ac.banned ? "1004" : ac.pending ? "1006" : "1000";
        Account me = check.equals("1000") ? ac : null;
        switch (path) {
            case "/ver.php": {
                String v = conf.getProperty("ver." + p.get("app"));
                if (v == null) return null;
                String[] f = v.split("\\|");
                Path apk = work.resolve(f[1]);
                return f[0] + "|" + f[1] + "|" + (Files.isRegularFile(apk) ? Files.size(apk) : 0) + "|" + f[2];
            }
            case "/rttcheckuser.php":
                if (me != null && me.auth2 != null && !me.auth2ok) {
                    if (!me.auth2.equals(p.get("code"))) return "1005";
                    me.auth2ok = true;
                }
                return me != null ? "1000 " + HOSTS[2] : check;
            case "/rttinfo.php":
                if (me == null) return obj("result", check);
                Tariff tar = tariffs.get(me.tarid);
                return obj("result", "1000", "balance", me.balance, "tarid", tar.id(), "tarname", tar.name(), "tarcost", tar.cost(), "tarfree", tar.type(), "vlt", me.vlt, "pin", me.pin, "rst", me.rst,
                        "country", me.country, "defaultserver", me.defaultServer, "servers", raw(me.servers.stream().map(v -> "[" + v[0] + "," + quote((String) v[1]) + "," + quote((String) v[2]) + "]")
                                .collect(Collectors.joining(",", "[", "]"))), "apppass", me.apppass, "checkimei", checkImei(me, p.getOrDefault("imei", "")),
                        "notrack", me.notrack, "chat", me.chat, "start", me.start, "stop", me.stop, "cdev", me.cdev);
            case "/viewer_devices.php": {
                if (me == null && !user.equals("guest")) return obj("result", "002");
                List<String> data = new ArrayList<>();
                for (Tracker t : me == null ? guestTrackers() : visibleTo(me.login)) {
                    String item = obj("username", t.owner, "code", t.code, "imei", t.imei, "device", t.device, "devname", t.name, "icon", t.icon,
                            "enable", t.enable, "testdevice", t.test, "groupid", groupOf(t, user), "groupname", groupName(t, user), "date", t.date, "phone", t.phone, "visible", me != null && me.hidden.contains(t.code) ? 0 : 1);
                    data.add(me != null && t.owner.equals(me.login) ? item.substring(0, item.length() - 1) + "," + settings(t).substring(1) : item);
                }
                String cdev = String.valueOf(me == null ? GUEST_CDEV : me.cdev);
                return data.isEmpty() ? obj("result", "001", "cdev", cdev) : obj("result", "ok", "cdev", cdev, "apppass", me == null ? null : me.apppass, "Data", raw("[" + String.join(",", data) + "]"));
            }
            case "/devhdlist_set.php": {
                if (me == null) return "002";
                String code = p.getOrDefault("code", "");
                if (visibleTo(me.login).stream().noneMatch(t -> t.code.equals(code))) return "003";
                if ("0".equals(p.get("visible"))) me.hidden.add(code); else me.hidden.remove(code);
                return "ok";
            }
            case "/viewer_coos_s.php": {
                List<String> codes = Arrays.asList(p.getOrDefault("code", "").split(";")), out = new ArrayList<>();
                if (!user.equals("guest") && me == null) {
                    for (String c : codes) out.add(obj("code", c, "result", 1));
                    return "[" + String.join(",", out) + "]";
                }
                List<Tracker> mine = user.equals("guest") ? guestTrackers() : visibleTo(me.login);
                int cdev = me == null ? GUEST_CDEV : me.cdev;
                for (Tracker t : mine)
                    if (codes.contains(t.code) && (me == null || !me.hidden.contains(t.code))) out.add(position(t, cdev));
                    else if (me != null && t.owner.equals(me.login) && codes.contains(t.imei)) out.add(position(t, cdev).replace(quote(t.code), quote(t.imei)));
                // an external link's code: its tracker's position under that code while the link's period is open
                for (Tracker t : trackers.values())
                    for (Link l : t.links)
                        if (codes.contains(l.code) && l.valid()) out.add(position(t, cdev).replace(quote(t.code), quote(l.code)));
                return "[" + String.join(",", out) + "]";
            }
            case "/rttlink2.php": {
                if (me == null) return "[" + obj("result", 1001) + "]";
                Tracker t = trackers.values().stream().filter(x -> x.imei.equals(p.get("imei")) && x.owner.equals(me.login)).findFirst().orElse(null);
                String act = p.getOrDefault("act", "");
                List<String> codes = Arrays.asList(p.getOrDefault("code", "").split(","));
                Link l = t == null ? null : act.equals("add") && !"1".equals(p.get("mode")) ? new Link()
                        : t.links.stream().filter(x -> codes.contains(x.code)).findFirst().orElse(null);
                if (t == null || l == null && !act.equals("list")) return "[" + obj("result", 1003) + "]";
                switch (act) {
                    case "list": {
                        List<String> out = new ArrayList<>();
                        for (Link x : t.links)
                            out.add(obj("id", String.valueOf(t.links.indexOf(x) + 1), "code", x.code, "pass", x.pass, "comment", x.comment, "start", x.start,
                                    "stop", x.stop, "notrack", x.notrack, "chat", x.chat, "networklink", x.network, "valid", x.valid()));
                        return "[" + obj("result", 1000) + ",[" + String.join(",", out) + "]]";
                    }
                    case "add":
                        l.comment = p.getOrDefault("name", "");
                        l.pass = p.getOrDefault("lpass", "");
                        l.start = linkDate(p.getOrDefault("start", ""));
                        l.stop = linkDate(p.getOrDefault("stop", ""));
                        l.network = Integer.parseInt(p.getOrDefault("network", "0"));
                        l.notrack = Integer.parseInt(p.getOrDefault("notrack", "0"));
                        l.chat = Integer.parseInt(p.getOrDefault("chat", "0"));
                        if (!t.links.contains(l)) t.links.add(l);
                        return "[" + obj("result", 1000) + "]";
                    case "delete":
                        t.links.removeIf(x -> codes.contains(x.code));
                        return "[" + obj("result", 1000) + "]";
                    default:
                        return null;
                }
            }
            case "/regacccheckserver.php": {
                String server = p.getOrDefault("server", "");
                return Arrays.stream(HOSTS).anyMatch(server::equalsIgnoreCase) ? "1000" : "1001";
            }
            case "/regacc.php":
                if (!check.equals("1003")) return check.equals("1001") ? check : "1003";
                ac = new Account(user, "");
                ac.passmd = pass.toLowerCase();
                ac.pending = true;
                ac.regCode = code6();
                accounts.put(user, ac);
                return "1000";
            case "/regaccresend.php":
            case "/regaccend.php":
            case "/regaccchecenabled.php":
                if (!check.equals("1000") && !check.equals("1006")) return check;
                if (path.equals("/regaccchecenabled.php")) return ac.pending ? "1000" : "1001";
                if (!ac.pending) return "1001";
                if (path.equals("/regaccresend.php")) { ac.regCode = code6(); return "1000"; }
                if (!ac.regCode.equals(p.get("code"))) return "1007";
                ac.pending = false;
                return "1000";
            case "/phpb/tparam.php":
                switch (p.getOrDefault("act", "")) {
                    case "events": // reports and journal
                        return events(p, me, check);
                    case "test":
                        return "[" + obj("result", "1000") + "]";
                    case "restore": {
                        Account r = accounts.get(user);
                        if (r == null || r.pending) return "[" + quote(obj("code", "", "result", 1003, "username", user)) + "]";
                        r.restoreId = Long.toHexString(rnd.nextLong());
                        r.restoreAnswer = code6();
                        return "[" + quote(obj("code", r.restoreId, "result", 1000, "username", r.login)) + "]";
                    }
                    case "models": {
                        if (me == null) return "[" + obj("result", 1001) + "]";
                        List<String> out = new ArrayList<>();
                        models.forEach((id, m) -> out.add(obj("id", id, "name", m[0], "server", m[1], "ip", m[2], "port", m[3], "testport", Integer.parseInt(m[4]))));
                        return "[" + obj("result", 1000) + ",[" + String.join(",", out) + "]]";
                    }
                    case "testport": {
                        if (me == null) return "[" + obj("result", 1001) + "]";
                        String imei = p.getOrDefault("imei", "").trim();
                        boolean data = packets.containsKey(imei) || trackers.values().stream().anyMatch(t -> t.imei.equals(imei) && t.fix != 0);
                        return "[" + obj("result", 1000, "data", data ? 1 : 0, "port", packets.getOrDefault(imei, p.getOrDefault("port", ""))) + "]";
                    }
                    case "group": // tracker list
                    case "enable":
                    case "pay":
                        return trackerList(p, me);
                    case "notify_list":
                    case "notify_add":
                    case "notify_delete":
                        return notify(me, p);
                    case "newpass": {
                        String id = p.getOrDefault("code", "");
                        Account r = accounts.values().stream().filter(x -> id.equals(x.restoreId)).findFirst().orElse(null);
                        int result = r == null || !r.restoreAnswer.equals(p.get("answer")) ? 1007 : pass.isEmpty() || pass.equalsIgnoreCase(EMPTY_MD5) ? 1001 : 1000;
                        if (result == 1000) { r.passmd = pass.toLowerCase(); r.restoreId = null; r.auth2ok = false; }
                        return "[" + quote(obj("code", id, "result", result, "username", r == null ? "" : r.login)) + "]";
                    }
                    case "trackfriends":
                    case "settrackfriends": {
                        if (me == null) return "[" + obj("result", 1001) + "]";
                        Tracker t = trackers.values().stream().filter(x -> x.imei.equals(p.get("imei")) && x.owner.equals(me.login)).findFirst().orElse(null);
                        List<String> names = Arrays.stream(p.getOrDefault("friends", "").split(",")).filter(x -> !x.isEmpty()).collect(Collectors.toList());
                        if (t == null || !me.friends.containsAll(names)) return "[" + obj("result", 1003) + "]";
                        if (p.get("act").equals("settrackfriends")) {
                            t.friends.clear();
                            t.friends.addAll(names);
                            return "[" + obj("result", 1000) + "]";
                        }
                        List<String> out = new ArrayList<>();
                        for (String f : me.friends) out.add(obj("login", f, "visible", t.friends.contains(f) ? 1 : 0));
                        return "[" + obj("result", 1000, "data", raw("[" + String.join(",", out) + "]")) + "]";
                    }
                    case "tariffs": {
                        if (me == null) return "[" + obj("result", Integer.parseInt(check)) + "]";
                        List<String> out = new ArrayList<>();
                        for (Tariff t : tariffs.values()) out.add(obj("id", t.id(), "name", t.name(), "cost", t.cost(), "tarfree", t.type()));
                        return "[" + obj("result", 1000) + ",[" + String.join(",", out) + "]]";
                    }
                    case "settariff": {
                        if (me == null) return "[" + obj("result", Integer.parseInt(check)) + "]";
                        Tariff t = tariffs.get(Integer.parseInt(p.getOrDefault("tarid", "0")));
                        if (t == null) return "[" + obj("result", 1003) + "]";
                        long cost = monthRest(t.cost());
                        if (me.balance < cost) return "[" + obj("result", 1008) + "]";
                        charge(me, "Tariff " + t.name(), cost);
                        me.tarid = t.id();
                        return "[" + obj("result", 1000) + "]";
                    }
                    case "apptoken":
                        return appToken(p, me);
                    case "payment":
                        // the billing service that would take the payment is not part of this server
                        if (me == null) return "[" + obj("result", Integer.parseInt(check)) + "]";
                        return "[" + obj("result", p.getOrDefault("cert", "").isBlank() ? 1008 : 1007) + "]";
                    case "countries": case "country_check": case "country_set": case "channels": case "setemail": case "setphone": case "checkphone":
                    case "settelegram": case "setviber": case "setvk": case "setmax": case "friends": case "friend_search": case "friend_invite":
                    case "friend_cancel": case "friend_confirm": case "friend_delete": case "friend_qr": case "friend_qr_invite": case "passchange": case "auth2":
                        return profileAct(p, me, check);
                    case "params": case "param_save": case "param_delete": case "tables": case "table_save": case "table_delete":
                    case "odometers": case "odometer_set": case "event_save": case "event_delete":
                        return sensors(p, me);
                    default:
                        return null;
                }
            case "/tracker_saveSettings.php": {
                if (me == null) return "[" + obj("result", 1001) + "]";
                Tracker t = trackers.values().stream().filter(x -> x.imei.equals(p.get("imei")) && x.owner.equals(me.login)).findFirst().orElse(null);
                if (t == null) return "[" + obj("result", 1003) + "]";
                String value = p.getOrDefault("value", "");
                switch (p.getOrDefault("act", "")) {
                    case "param":
                        switch (p.getOrDefault("param", "")) {
                            case "param_set_name": t.name = value; break;
                            case "param_set_icon": t.icon = value; break;
                            case "param_set_phone": t.phone = value.split(",")[0]; break;
                            case "param_set_model":
                                String[] model = value.matches("\\d+") ? models.get(Integer.parseInt(value)) : null;
                                if (model == null) return "[" + obj("result", 1003) + "]";
                                t.device = model[0];
                                break;
                            case "param_set_ktime": case "param_set_kdist": case "param_set_kspeed": case "param_set_viewtime":
                            case "param_set_sorttrack": case "param_set_server":
                                break;
                            default:
                                return "[" + obj("result", 1003) + "]";
                        }
                        t.params.put(p.get("param").substring("param_set_".length()), value);
                        break;
                    case "simmemo":
                    case "retrans":
                        for (String k : List.of("memo", "sim1num", "sim1desc", "sim2num", "sim2desc", "rprotocol", "rhost", "rport", "rimei"))
                            if (p.containsKey(k)) t.params.put(k, p.get(k));
                        break;
                    case "command":
                        t.params.put("servercommand", p.getOrDefault("server", ""));
                        break;
                    case "delete":
                        trackers.remove(t.code);
                        break;
                    default:
                        return null;
                }
                return "[" + obj("result", 1000) + "]";
            }
            case "/regdevice.php": {
                if (me == null) return "[" + obj("result", 1001) + "]";
                String imei = p.getOrDefault("imei", "").trim();
                String[] model = models.get(Integer.parseInt(p.getOrDefault("model", "0")));
                boolean test = "1".equals(p.get("testdevice"));
                if (imei.isEmpty() || model == null || trackers.values().stream().anyMatch(t -> t.imei.equals(imei))
                        || test && trackers.values().stream().anyMatch(t -> t.owner.equals(me.login) && t.test == 1))
                    return "[" + obj("result", 1003) + "]";
                Tracker t = new Tracker(String.format("3%022d", rnd.nextLong() & Long.MAX_VALUE), me.login, model[0], p.getOrDefault("name", ""), "1");
                t.imei = imei;
                t.test = test ? 1 : 0;
                trackers.put(t.code, t);
                return "[" + obj("result", 1000) + "]";
            }
            case "/_admin/packet":
                packets.put(p.getOrDefault("imei", ""), p.getOrDefault("port", ""));
                return "ok";
            case "/rttconfig.php": {
                if (me == null) return "[" + obj("result", 1001) + "]";
                Tracker t = own(me, p.get("imei"));
                Map<String, String[]> conf = t == null ? null : rttConf.get(t.code);
                String id = p.getOrDefault("id", "");
                if (conf == null) return "[" + obj("result", 1003) + "]";
                Set<String> queued = rttQueued.computeIfAbsent(t.code, k -> new LinkedHashSet<>());
                switch (p.getOrDefault("act", "")) {
                    case "get": {
                        List<String> settings = new ArrayList<>(), commands = new ArrayList<>();
                        conf.forEach((k, v) -> settings.add(obj("id", k, "name", v[0], "value", v[1])));
                        for (String[] c : RTT_COMMANDS) commands.add(obj("id", c[0], "name", c[1], "value", queued.contains(c[0]) ? "1" : "0"));
                        return "[" + obj("result", 1000) + ",[" + String.join(",", settings) + "],[" + String.join(",", commands) + "]]";
                    }
                    case "set":
                        if (!conf.containsKey(id)) return "[" + obj("result", 1003) + "]";
                        conf.get(id)[1] = p.getOrDefault("value", "");
                        return "[" + obj("result", 1000) + "]";
                    case "command":
                        if (Arrays.stream(RTT_COMMANDS).noneMatch(c -> c[0].equals(id))) return "[" + obj("result", 1003) + "]";
                        queued.add(id);
                        return "[" + obj("result", 1000) + "]";
                    default:
                        return null;
                }
            }
            case "/viewer_coos_track_more.php": case "/getParkingPoint.php": case "/getday.php": case "/phpb/deletePoint.php":
            case "/viewer4_get_alarm.php": case "/tracker_saveZone.php": case "/viewer_set_alarm.php": case "/_admin/track": case "/_admin/alarm":
                return tracksAndZones(path, p, me, user);
            case "/_admin/state": {
                List<String> as = new ArrayList<>(), ts = new ArrayList<>();
                for (Account x : accounts.values())
                    as.add(obj("login", x.login, "pending", x.pending, "banned", x.banned, "auth2", x.auth2, "reg", x.regCode, "restore", x.restoreAnswer, "hidden", raw(x.hidden.stream().map(Server::quote).collect(Collectors.joining(",", "[", "]"))),
                            "balance", x.balance, "groups", raw(groups(x))));
                for (Tracker t : trackers.values()) {
                    String pos = position(t);
                    ts.add(pos.substring(0, pos.length() - 1) + ",\"params\":" + t.params.entrySet().stream().map(e -> quote(e.getKey()) + ":" + quote(e.getValue())).collect(Collectors.joining(",", "{", "}")) + "}");
                }
                StringJoiner ss = new StringJoiner(",", "{", "}");
                for (Map.Entry<String, Sensors> e : sensors.entrySet())
                    ss.add(quote(e.getKey()) + ":" + obj("params", raw(items(e.getValue().params)), "tables", raw(items(e.getValue().tables)),
                            "odometers", raw(Arrays.toString(e.getValue().odometers)), "events", raw(items(e.getValue().events))));
                return obj("accounts", raw("[" + String.join(",", as) + "]"), "trackers", raw("[" + String.join(",", ts) + "]"), "sensors", raw(ss.toString()));
            }
            case "/index.php":
            case "/_admin/apptoken":
                return site(path, p);
            case "/api/v1.1/finance":
                return finance(p, me, check);
            case "/_admin/profile": {
                Account x = accounts.get(p.getOrDefault("login", ""));
                return x == null ? null : profileState(x);
            }
            case "/api/v1.1/stationary_objects": // stationary objects
                return statObjects(p, me, check);
            case "/_admin/reset":
                seed();
                return "ok";
            case "/_admin/code": {
                Account x = accounts.get(p.getOrDefault("login", ""));
                String kind = p.getOrDefault("kind", "reg");
                return x == null ? null : kind.equals("auth2") ? x.auth2 : kind.equals("restore") ? x.restoreAnswer : kind.equals("sms") ? profile(x).smsCode : x.regCode;
            }
            case "/_admin/move": {
                Tracker t = trackers.get(p.getOrDefault("code", ""));
                if (t == null) return null;
                t.lat = Double.parseDouble(p.get("lat"));
                t.lon = Double.parseDouble(p.get("lon"));
                t.speed = Double.parseDouble(p.getOrDefault("speed", "0"));
                t.azimuth = Double.parseDouble(p.getOrDefault("azimuth", String.valueOf(t.azimuth)));
                t.altitude = Integer.parseInt(p.getOrDefault("altitude", String.valueOf(t.altitude)));
                t.battery = p.getOrDefault("battery", t.battery);
                t.perbattery = Integer.parseInt(p.getOrDefault("perbattery", String.valueOf(t.perbattery)));
                t.gpsquantity = Integer.parseInt(p.getOrDefault("gpsquantity", String.valueOf(t.gpsquantity)));
                t.gsmlevel = Integer.parseInt(p.getOrDefault("gsmlevel", String.valueOf(t.gsmlevel)));
                t.fix = System.currentTimeMillis();
                t.id++;
                record(t);
                return "ok";
            }
            case "/_admin/set":
                conf.setProperty(p.get("key"), p.get("value"));
                return "ok";
            case "/_admin/sos": {
                Tracker t = trackers.get(p.getOrDefault("code", ""));
                if (t == null) return null;
                t.sos = Integer.parseInt(p.getOrDefault("sos", "1"));
                return "ok";
            }
            case "/_admin/pay": { // test code only: what no payment here can bring
                Account x = accounts.get(p.getOrDefault("login", ""));
                if (x == null || p.containsKey("tarid") && !tariffs.containsKey(Integer.parseInt(p.get("tarid")))) return null;
                x.tarid = Integer.parseInt(p.getOrDefault("tarid", String.valueOf(x.tarid)));
                x.balance = Long.parseLong(p.getOrDefault("balance", String.valueOf(x.balance)));
                if ("1".equals(p.get("trackers")))
                    for (Tracker t : trackers.values()) if (t.owner.equals(x.login) && t.test == 0) t.status = 1;
                return "ok";
            }
            default:
                return null;
        }
    }

    // Web site sign-in with a one-time token: tparam.php act=apptoken, /index.php
    /** login -> {token, time it was made (ms)}. */
    static final Map<String, long[]> appTokens = new HashMap<>();

    static String appToken(Map<String, String> p, Account me) {
        if (me == null) return "[" + obj("result", 1001) + "]";
        long token;
        try { token = Long.parseLong(p.getOrDefault("apptoken", "")); } catch (NumberFormatException e) { return "[" + obj("result", 1005) + "]"; }
        appTokens.put(me.login, new long[]{token, System.currentTimeMillis()});
        return "[" + obj("result", 1000) + "]";
    }

    static String site(String path, Map<String, String> p) {
        String login = p.getOrDefault(path.equals("/index.php") ? "username" : "login", "");
        long[] t = appTokens.get(login);
        if (path.equals("/_admin/apptoken")) return t == null ? "" : String.valueOf(t[0]);
        if (t != null && String.valueOf(t[0]).equals(p.get("apptoken")) && System.currentTimeMillis() - t[1] < 60000) {
            appTokens.remove(login);
            return "<html><body>signed in " + login + "</body></html>";
        }
        return "<html><body>sign in</body></html>";
    }

    // ---- Profile (country, security, channels, friends) and finance ----

    /** An account's profile state: channels, the SMS confirming a phone, invitations sent, QR code, two-factor mode, company, documents. */
    static class Profile {
        Map<String, String> channels = new LinkedHashMap<>(); // phone_number, email, telegram, viber, vk, max
        Map<String, Integer> status = new HashMap<>(); // telegram_status, ... (0 until the bot confirms)
        String pendingPhone = "", smsCode = "", qrCode = "";
        long smsTime, qrExpire;
        int smsTries, smsSent, auth2Mode = 3;
        Set<String> invited = new LinkedHashSet<>();
        Map<String, String> company = new LinkedHashMap<>();
        /** "kind|yyyy-MM" -> the month's documents, each {id, number, date, sum, currency, status}. */
        Map<String, List<Map<String, String>>> docs = new HashMap<>();
        Set<String> deleted = new HashSet<>();
    }
    static final Map<String, Profile> profiles = new HashMap<>();
    static final String[][] COUNTRIES = {{"ru", "Russia", "RUB", "RUB,USD,EUR"}, {"kz", "Kazakhstan", "KZT", "KZT,RUB,USD"},
            {"by", "Belarus", "BYN", "BYN,RUB,USD"}, {"ee", "Estonia", "EUR", "EUR,USD"}, {"us", "United States", "USD", "USD"}};
    /** Roubles per unit of each currency. */
    static final Map<String, Double> RATES = Map.of("RUB", 1.0, "USD", 80.0, "EUR", 90.0, "KZT", 0.16, "BYN", 25.0);
    static final String[] CHANNELS = {"phone_number", "email", "telegram", "viber", "vk", "max"};
    static final String[] COMPANY_FIELDS = {"companyName", "directorName", "jobTitle", "inn", "kpp", "ogrn", "okpo", "phone", "email", "zip",
            "region", "city", "street", "house", "office", "bank", "bankAccount", "corrAccount", "bik", "sendOriginal", "sendOriginalStatus"};
    static final Set<String> REQUIRED = Set.of("companyName", "directorName", "jobTitle", "inn", "email", "zip", "city", "street", "house", "bank", "bankAccount");
    static final long SMS_COST = 500, CODE_LIFE = 10 * 60 * 1000L;

    static Profile profile(Account a) {
        return profiles.computeIfAbsent(a.login, k -> new Profile());
    }

    static String arr(Object... kv) {
        return "[" + obj(kv) + "]";
    }

    /** tparam.php profile acts (see the header table). */
    static String profileAct(Map<String, String> p, Account me, String check) {
        String act = p.get("act"), value = p.getOrDefault("value", "").trim(), login = p.getOrDefault("login", "").trim();
        boolean object = Set.of("countries", "friend_invite", "friend_cancel", "friend_confirm", "friend_delete", "friend_qr_invite").contains(act);
        if (me == null) return object ? obj("result", Integer.parseInt(check)) : act.startsWith("country_") ? "[" + quote(obj("result", Integer.parseInt(check))) + "]" : arr("result", Integer.parseInt(check));
        Profile pr = profile(me);
        Account other = accounts.get(login);
        long now = System.currentTimeMillis();
        switch (act) {
            case "countries": {
                List<String> out = new ArrayList<>();
                for (String[] c : COUNTRIES)
                    out.add(obj("code", c[0], "country", c[1], "currencies", raw(Arrays.stream(c[3].split(",")).map(Server::quote).collect(Collectors.joining(",", "[", "]"))), "default", c[2]));
                return obj("result", "1000", "countries", raw("[" + String.join(",", out) + "]"));
            }
            case "country_check":
            case "country_set": {
                String cc = p.getOrDefault("country", "").toLowerCase(), vlt = p.getOrDefault("vlt", "").toUpperCase();
                String[] c = Arrays.stream(COUNTRIES).filter(x -> x[0].equals(cc)).findFirst().orElse(null);
                if (c == null || !Arrays.asList(c[3].split(",")).contains(vlt) || "1".equals(p.get("hosting")) && !cc.equals(me.country))
                    return "[" + quote(obj("result", 1028)) + "]";
                long balance = Math.round(me.balance * RATES.get(me.vlt) / RATES.get(vlt));
                if (act.equals("country_set")) { me.country = cc; me.vlt = vlt; me.balance = balance; }
                return "[" + quote(obj("result", 1000, "vlt", vlt, "balance", balance, "cc", cc)) + "]";
            }
            case "channels": {
                List<Object> kv = new ArrayList<>(List.of("result", 1000));
                for (String ch : CHANNELS) {
                    kv.add(ch);
                    kv.add(pr.channels.getOrDefault(ch, ""));
                    if (ch.equals("phone_number") || ch.equals("email")) continue;
                    kv.add(ch + "_status");
                    kv.add(pr.status.getOrDefault(ch, 0));
                }
                return "[" + obj(kv.toArray()) + "]";
            }
            case "setemail":
                if (!value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return arr("result", 1028, "paid", 0);
                if (inUse("email", value, me)) return arr("result", 1027, "paid", 0);
                pr.channels.put("email", value);
                return arr("result", 1000, "paid", 0);
            case "setphone": {
                if (!value.matches("\\d{10,15}")) return arr("result", 1028, "paid", 0);
                if (inUse("phone_number", value, me)) return arr("result", 1027, "paid", 0);
                int paid = pr.smsSent == 0 ? 1 : 2; // the first SMS is free, the next ones cost SMS_COST
                if (paid == 2 && me.balance < SMS_COST) return arr("result", 1032, "paid", paid);
                if (paid == 2) charge(me, "SMS to " + value, SMS_COST);
                pr.smsSent++;
                pr.pendingPhone = value;
                pr.smsCode = code6();
                pr.smsTime = now;
                pr.smsTries = 0;
                return arr("result", 1000, "paid", paid);
            }
            case "checkphone": {
                if (pr.smsCode.isEmpty()) return arr("result", 1029, "paid", 0);
                if (now - pr.smsTime > CODE_LIFE) { pr.smsCode = ""; return arr("result", 1030, "paid", 0); }
                if (!pr.smsCode.equals(value)) {
                    if (++pr.smsTries < 3) return arr("result", 1029, "paid", 0);
                    pr.smsCode = "";
                    return arr("result", 1031, "paid", 0);
                }
                pr.channels.put("phone_number", pr.pendingPhone);
                pr.smsCode = "";
                return arr("result", 1000, "paid", 0);
            }
            case "settelegram": case "setviber": case "setvk": case "setmax": {
                String ch = act.substring(3);
                pr.channels.put(ch, value);
                pr.status.put(ch, 0);
                return arr("result", 1000, "paid", 0);
            }
            case "friends": {
                int status = Integer.parseInt(p.getOrDefault("status", "0"));
                if (status == 0) return arr("result", 1000, "data", raw(me.friends.stream().map(Server::quote).collect(Collectors.joining(",", "[", "]"))));
                List<String> logins = status == 2 ? new ArrayList<>(pr.invited)
                        : accounts.values().stream().filter(a -> profile(a).invited.contains(me.login)).map(a -> a.login).collect(Collectors.toList());
                StringJoiner data = new StringJoiner(",", "{", "}");
                for (String l : logins) data.add(quote(l) + ":" + obj("status", status));
                return arr("result", 1000, "data", raw(data.toString()));
            }
            case "friend_search": {
                String text = p.getOrDefault("text", "").trim().toLowerCase();
                List<String> out = new ArrayList<>();
                for (Account a : accounts.values())
                    if (text.length() >= 4 && !a.login.equals(me.login) && !a.pending && !a.banned && a.login.toLowerCase().contains(text))
                        out.add(obj("login", a.login, "friend", me.friends.contains(a.login) ? 1 : 0));
                return arr("result", 1000, "data", raw("[" + String.join(",", out) + "]"));
            }
            case "friend_invite":
                if (other == null || other == me) return obj("result", 1003);
                if (me.friends.contains(login) || pr.invited.contains(login)) return obj("result", 1027);
                pr.invited.add(login);
                return obj("result", 1000);
            case "friend_cancel":
                return obj("result", pr.invited.remove(login) ? 1000 : 1003);
            case "friend_confirm":
                if (other == null || !profile(other).invited.remove(me.login)) return obj("result", 1003);
                if ("0".equals(p.getOrDefault("action", "0"))) befriend(me, other);
                return obj("result", 1000);
            case "friend_delete":
                if (other == null || !me.friends.contains(login)) return obj("result", 1003);
                me.friends.remove(login);
                other.friends.remove(me.login);
                // neither sees the other's trackers any more
                for (Tracker t : trackers.values()) {
                    if (t.owner.equals(me.login)) t.friends.remove(login);
                    if (t.owner.equals(login)) t.friends.remove(me.login);
                }
                return obj("result", 1000);
            case "friend_qr":
                if (pr.qrCode.isEmpty() || now > pr.qrExpire) {
                    pr.qrCode = String.format("%08x", rnd.nextInt());
                    pr.qrExpire = now + CODE_LIFE;
                }
                return arr("result", 1000, "code", pr.qrCode, "expire", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(pr.qrExpire)));
            case "friend_qr_invite": {
                if (other == null || other == me) return obj("result", 1003);
                Profile op = profile(other);
                if (op.qrCode.isEmpty() || now > op.qrExpire || !op.qrCode.equals(p.getOrDefault("code", ""))) return obj("result", 1007);
                befriend(me, other);
                return obj("result", 1000);
            }
            case "passchange": {
                String newPass = p.getOrDefault("newpass", "");
                if (!me.passmd.equalsIgnoreCase(p.getOrDefault("oldpass", ""))) return arr("result", 1002);
                if (newPass.isEmpty() || newPass.equalsIgnoreCase(EMPTY_MD5)) return arr("result", 1005);
                me.passmd = newPass.toLowerCase();
                return arr("result", 1000);
            }
            default: { // auth2
                int mode = Integer.parseInt(p.getOrDefault("mode", "5"));
                if (mode == 1 && me.auth2 == null) { me.auth2 = code6(); me.auth2ok = false; }
                if (mode == 2) { me.auth2 = null; me.auth2ok = false; }
                if (mode == 3 || mode == 4) pr.auth2Mode = mode;
                return arr("result", 1000, "enabled", me.auth2 != null ? 1 : 0, "mode", pr.auth2Mode);
            }
        }
    }

    /** Another account already has that e-mail or phone. */
    static boolean inUse(String channel, String value, Account me) {
        return profiles.entrySet().stream().anyMatch(e -> !e.getKey().equals(me.login) && value.equalsIgnoreCase(e.getValue().channels.get(channel)));
    }

    static void befriend(Account a, Account b) {
        a.friends.add(b.login);
        b.friends.add(a.login);
        profile(a).invited.remove(b.login);
        profile(b).invited.remove(a.login);
    }

    /** /api/v1.1/finance (see the header table). */
    static String finance(Map<String, String> p, Account me, String check) {
        if (me == null) return obj("result", Integer.parseInt(check));
        Profile pr = profile(me);
        String action = p.getOrDefault("action", ""), id = p.getOrDefault("id", "");
        switch (action) {
            case "invoices": case "acts": case "certificates": {
                String period = p.getOrDefault("period", "");
                if (!period.matches("\\d{4}-(0[1-9]|1[0-2])")) return obj("result", 1005);
                String key = action + "|" + period;
                pr.docs.put(key, makeDocs(me, action, period)); // always from the charges recorded so far
                List<Map<String, String>> list = pr.docs.get(key);
                int pages = Math.max(1, (list.size() + 9) / 10), page = Math.min(pages, Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))));
                return obj("result", 1000, "page", page, "pages", pages, "data", raw(items(list.subList((page - 1) * 10, Math.min(list.size(), page * 10)))));
            }
            case "invoice_delete": {
                for (Map.Entry<String, List<Map<String, String>>> e : pr.docs.entrySet())
                    if (e.getKey().startsWith("invoices|") && e.getValue().removeIf(d -> d.get("id").equals(id) && d.get("status").equals("0"))) {
                        pr.deleted.add(id);
                        return obj("result", 1000);
                    }
                return obj("result", 1003);
            }
            case "pdf": {
                for (Map.Entry<String, List<Map<String, String>>> e : pr.docs.entrySet())
                    for (Map<String, String> d : e.getValue())
                        if (d.get("id").equals(id)) {
                            String kind = e.getKey().substring(0, e.getKey().indexOf('|'));
                            Map<String, String> c = pr.company;
                            byte[] pdf = pdf(List.of(kind.substring(0, 1).toUpperCase() + kind.substring(1, kind.length() - 1) + " " + d.get("number") + " of " + d.get("date"),
                                    "Customer: " + me.login + (c.getOrDefault("companyName", "").isEmpty() ? "" : ", " + c.get("companyName") + ", INN " + c.get("inn")),
                                    "Service: GPS tracking, tariff " + tariffs.get(me.tarid).name(), "Sum: " + d.get("sum") + " " + d.get("currency"),
                                    "Status: " + (d.get("status").equals("1") ? "paid" : "not paid")));
                            return obj("result", 1000, "name", kind + "_" + d.get("number") + ".pdf", "pdf", Base64.getEncoder().encodeToString(pdf));
                        }
                return obj("result", 1003);
            }
            case "company_get": {
                List<Object> kv = new ArrayList<>();
                for (String f : COMPANY_FIELDS) { kv.add(f); kv.add(pr.company.getOrDefault(f, f.startsWith("sendOriginal") ? "0" : "")); }
                return obj("result", 1000, "company", raw(obj(kv.toArray())));
            }
            case "company_set": {
                for (String f : REQUIRED) if (p.getOrDefault(f, "").trim().isEmpty()) return obj("result", 1005);
                if (!p.get("inn").trim().matches("\\d{10}|\\d{12}")) return obj("result", 1010);
                for (String f : COMPANY_FIELDS) if (!f.equals("sendOriginalStatus")) pr.company.put(f, p.getOrDefault(f, "").trim());
                return obj("result", 1000);
            }
            default:
                return null;
        }
    }

    /** A month's documents, made from the account's charges of that month: an invoice for each charge (paid: taken from the balance)
     *  and, in the current month, an open one for a debt (balance below 0); one act and one certificate for the month's charges. */
    static List<Map<String, String>> makeDocs(Account me, String kind, String period) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<String[]> rows = new ArrayList<>(); // {date, sum (hundredths), status}
        for (Object[] c : me.charges) {
            String d = day.format(new Date((Long) c[0]));
            if (d.startsWith(period)) rows.add(new String[] {d, String.valueOf(c[2]), "1"});
        }
        if (kind.equals("invoices") && me.balance < 0 && period.equals(new SimpleDateFormat("yyyy-MM").format(new Date())))
            rows.add(new String[] {day.format(new Date()), String.valueOf(-me.balance), "0"});
        if (!kind.equals("invoices") && !rows.isEmpty()) // the month's act and certificate: all its charges
            rows = List.<String[]>of(new String[] {rows.get(rows.size() - 1)[0], String.valueOf(rows.stream().mapToLong(r -> Long.parseLong(r[1])).sum()), "1"});
        List<Map<String, String>> list = new ArrayList<>();
        for (int n = 1; n <= rows.size(); n++) {
            String id = kind.charAt(0) + period + "-" + n;
            if (profile(me).deleted.contains(id)) continue;
            Map<String, String> d = new LinkedHashMap<>();
            d.put("id", id);
            d.put("number", period.replace("-", "") + "-" + n);
            d.put("date", rows.get(n - 1)[0]);
            d.put("sum", String.format(Locale.US, "%.2f", Long.parseLong(rows.get(n - 1)[1]) / 100.0));
            d.put("currency", me.vlt);
            d.put("status", rows.get(n - 1)[2]);
            list.add(d);
        }
        return list;
    }

    /** A one-page PDF (Helvetica) of the given ASCII lines, written by hand: catalog, pages, page, font, content, xref. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL\n");
        for (String l : lines)
            text.append('(').append(l.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        text.append("ET");
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>", "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format("%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** /_admin/profile: what the profile acts changed. */
    static String profileState(Account a) {
        Profile pr = profile(a);
        List<String> received = accounts.values().stream().filter(x -> profile(x).invited.contains(a.login)).map(x -> quote(x.login)).collect(Collectors.toList());
        List<Object> company = new ArrayList<>();
        pr.company.forEach((k, v) -> { company.add(k); company.add(v); });
        List<Object> channels = new ArrayList<>();
        pr.channels.forEach((k, v) -> { channels.add(k); channels.add(v); });
        return obj("login", a.login, "country", a.country, "vlt", a.vlt, "balance", a.balance, "passmd", a.passmd, "auth2", a.auth2 != null, "auth2mode", pr.auth2Mode,
                "channels", raw(obj(channels.toArray())), "pendingPhone", pr.pendingPhone, "friends", raw(a.friends.stream().map(Server::quote).collect(Collectors.joining(",", "[", "]"))),
                "invited", raw(pr.invited.stream().map(Server::quote).collect(Collectors.joining(",", "[", "]"))), "received", raw("[" + String.join(",", received) + "]"),
                "company", raw(obj(company.toArray())));
    }
    // ---- end of profile and finance ----

    /** tparam.php act=group|enable|pay of the tracker list, for the account's own trackers. */
    static String trackerList(Map<String, String> p, Account me) {
        if (me == null) return "[" + obj("result", 1001) + "]";
        String act = p.get("act"), csv = p.getOrDefault("imei", ""), refused = "[" + obj("result", 1003) + "]";
        List<Tracker> ts = new ArrayList<>();
        for (String imei : csv.isEmpty() ? new String[0] : csv.split(",")) {
            Tracker t = trackers.values().stream().filter(x -> x.imei.equals(imei) && x.owner.equals(me.login)).findFirst().orElse(null);
            if (t == null) return refused;
            ts.add(t);
        }
        if (act.equals("group")) {
            int id = Integer.parseInt(p.getOrDefault("group_id", "0"));
            if (id != 0 && !me.groups.containsKey(id)) return refused;
            if (id == 0) id = ++me.lastGroup;
            for (Tracker t : trackers.values()) if (t.owner.equals(me.login) && t.group == id) t.group = 0;
            for (Tracker t : ts) t.group = id;
            if (ts.isEmpty()) me.groups.remove(id); else me.groups.put(id, p.getOrDefault("name", ""));
            return "[" + obj("result", 1000, "group_id", id) + "]";
        }
        if (ts.size() != 1 || (act.equals("enable") ? ts.get(0).enable == 1 : ts.get(0).test == 0)) return refused;
        if (tariffs.get(me.tarid).type() == 4) { // the free tariff pays for nothing: a tracker is enabled unpaid, a test drive not paid
            if (act.equals("pay")) return refused;
            ts.get(0).enable = 1;
            return "[" + obj("result", 1000) + "]";
        }
        long cost = monthRest(tariffs.get(me.tarid).cost());
        if (me.balance < cost) return refused;
        charge(me, (act.equals("enable") ? "Tracker enabled: " : "Tracker paid: ") + ts.get(0).name, cost);
        ts.get(0).status = 1; // paid now
        if (act.equals("enable")) {
            ts.get(0).enable = 1;
            return "[" + obj("result", 1000) + "]";
        }
        ts.get(0).test = 0;
        return "[" + obj("result", 1000) + ",[" + obj("pay", String.format(Locale.US, "%.2f", cost / 100.0), "currency", me.vlt) + "]]";
    }

    /** Takes sum (hundredths) off the balance and records the charge for the finance documents. */
    static void charge(Account a, String what, long sum) {
        a.balance -= sum;
        a.charges.add(new Object[] {System.currentTimeMillis(), what, sum});
    }

    /** A tracker's group as its owner sees it; others see it in no group. */
    static int groupOf(Tracker t, String user) {
        return t.owner.equals(user) ? t.group : 0;
    }

    static String groupName(Tracker t, String user) {
        return groupOf(t, user) == 0 ? "" : accounts.get(user).groups.getOrDefault(t.group, "");
    }

    /** The account's groups for /_admin/state: [{"id","name","imei":[...]}]. */
    static String groups(Account a) {
        List<String> out = new ArrayList<>();
        a.groups.forEach((id, name) -> out.add(obj("id", id, "name", name, "imei", raw(trackers.values().stream()
                .filter(t -> t.owner.equals(a.login) && t.group == id).map(t -> quote(t.imei)).collect(Collectors.joining(",", "[", "]"))))));
        return "[" + String.join(",", out) + "]";
    }

    /** tparam.php acts on the sensor setup of a tracker the account owns (see the header table). */
    static String sensors(Map<String, String> p, Account me) {
        if (me == null) return "[" + obj("result", 1001) + "]";
        Tracker t = trackers.values().stream().filter(x -> x.imei.equals(p.get("imei")) && x.owner.equals(me.login)).findFirst().orElse(null);
        if (t == null) return "[" + obj("result", 1003) + "]";
        Sensors s = sensors.computeIfAbsent(t.code, k -> new Sensors());
        String act = p.get("act"), id = p.getOrDefault("id", ""), ok = "[" + obj("result", 1000) + "]";
        switch (act) {
            case "params": return "[" + obj("result", 1000) + "," + items(s.params) + "]";
            case "tables": return "[" + obj("result", 1000) + "," + items(s.tables) + "]";
            case "odometers": {
                List<String> out = new ArrayList<>();
                for (int n = 1; n <= 3; n++) {
                    String odm = String.valueOf(n);
                    out.add(obj("number", n, "value", s.odometers[n - 1], "events", raw(items(s.events.stream().filter(e -> e.get("odm").equals(odm)).collect(Collectors.toList())))));
                }
                return "[" + obj("result", 1000) + ",[" + String.join(",", out) + "]]";
            }
            case "odometer_set":
                s.odometers[Integer.parseInt(p.get("number")) - 1] = Double.parseDouble(p.get("value"));
                return ok;
            case "event_save":
                if (id.isEmpty()) p.put("id", Long.toHexString(rnd.nextLong()));
                return save(s.events, EVENT_FIELDS, p, p.get("id")) ? ok : "[" + obj("result", 1005) + "]";
            case "param_save":
            case "table_save":
                return !p.getOrDefault("name", "").isEmpty() && save(act.equals("param_save") ? s.params : s.tables,
                        act.equals("param_save") ? PARAM_FIELDS : TABLE_FIELDS, p, p.getOrDefault("oldid", "")) ? ok : "[" + obj("result", 1005) + "]";
            default:
                (act.startsWith("param") ? s.params : act.startsWith("table") ? s.tables : s.events).removeIf(e -> e.get("id").equals(id));
                return ok;
        }
    }

    /** Puts the entry of the given fields in place of the one with id old, or adds it; false without an id. */
    static boolean save(List<Map<String, String>> list, String[] fields, Map<String, String> p, String old) {
        if (p.getOrDefault("id", "").isEmpty()) return false;
        Map<String, String> entry = new LinkedHashMap<>();
        for (String f : fields) entry.put(f, p.getOrDefault(f, ""));
        list.removeIf(e -> e.get("id").equals(entry.get("id")) && !e.get("id").equals(old));
        int i = list.stream().map(e -> e.get("id")).collect(Collectors.toList()).indexOf(old);
        if (i >= 0) list.set(i, entry); else list.add(entry);
        return true;
    }

    /** Entries as a JSON array; "rows" (a table's rows) is JSON already. */
    static String items(List<Map<String, String>> list) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (Map<String, String> e : list) {
            List<Object> kv = new ArrayList<>();
            e.forEach((k, v) -> { kv.add(k); kv.add(k.equals("rows") ? raw(v.isEmpty() ? "[]" : v) : v); });
            j.add(obj(kv.toArray()));
        }
        return j.toString();
    }

    /** The account's own tracker of that IMEI, null if none. */
    static Tracker own(Account me, String imei) {
        return trackers.values().stream().filter(x -> x.imei.equals(imei) && x.owner.equals(me.login)).findFirst().orElse(null);
    }

    /** tparam.php act=notify_list, notify_add, notify_delete. */
    static String notify(Account me, Map<String, String> p) {
        if (me == null) return "[" + obj("result", 1001) + "]";
        Tracker t = own(me, p.get("imei"));
        if (t == null) return "[" + obj("result", 1003) + "]";
        List<Notify> list = notifies.computeIfAbsent(t.code, k -> new ArrayList<>());
        String num = p.getOrDefault("num", "");
        if (p.get("act").equals("notify_list")) {
            List<String> out = new ArrayList<>();
            for (Notify n : list)
                out.add(obj("num", n.num, "id", n.id, "type", n.type, "min", n.min, "max", n.max, "interval", n.interval, "percent", n.percent, "flapping", n.flapping));
            return "[" + obj("result", 1000) + ",[" + String.join(",", out) + "]]";
        }
        if (p.get("act").equals("notify_delete")) {
            list.removeIf(x -> String.valueOf(x.num).equals(num));
            return "[" + obj("result", 1000) + "]";
        }
        Notify n = list.stream().filter(x -> String.valueOf(x.num).equals(num)).findFirst().orElse(null);
        if (n == null) {
            n = new Notify();
            n.num = list.stream().mapToInt(x -> x.num).max().orElse(0) + 1;
            list.add(n);
        }
        n.id = p.getOrDefault("id", "");
        n.type = Integer.parseInt(p.getOrDefault("type", "4"));
        n.min = p.getOrDefault("min", "");
        n.max = p.getOrDefault("max", "");
        n.interval = Integer.parseInt(p.getOrDefault("interval", "0"));
        n.percent = p.getOrDefault("percent", "");
        n.flapping = p.getOrDefault("flapping", "");
        return "[" + obj("result", 1000) + "]";
    }

    // ---- tracks and geofences (track points, parkings, days, deleting points, the four zones and the on/off rules) ----

    /** A stored point of a track with the values the tracker had then: altitude, battery (V and %), satellites, GSM level. */
    static class Point {
        long id, time;
        double lat, lon, speed, azimuth;
        int alt, perbattery, gpsquantity, gsmlevel;
        String battery;
        Point(long id, long time, double lat, double lon, double speed, double azimuth, Tracker t) {
            this.id = id; this.time = time; this.lat = lat; this.lon = lon; this.speed = speed; this.azimuth = azimuth;
            alt = t.altitude; battery = t.battery; perbattery = t.perbattery; gpsquantity = t.gpsquantity; gsmlevel = t.gsmlevel;
        }
    }

    /** Per tracker code: its points, oldest first; its geofence settings (the alarm reply's keys). */
    static final Map<String, List<Point>> tracks = new HashMap<>();
    static final Map<String, Map<String, String>> alarms = new HashMap<>();
    static long nextPointId;

    /** Yesterday's and today's morning trip (08:00-09:58 every 2 minutes, stopped 08:40-09:00) for every tracker with a fix. */
    static void seedTracks() {
        tracks.clear();
        alarms.clear();
        nextPointId = 1000;
        for (Tracker t : trackers.values()) {
            if (t.fix == 0) continue;
            List<Point> list = new ArrayList<>();
            for (int day = 1; day >= 0; day--) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, -day);
                c.set(Calendar.HOUR_OF_DAY, 8);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (c.getTimeInMillis() > System.currentTimeMillis()) continue;
                double lat = t.lat - 0.02, lon = t.lon - 0.03;
                for (int i = 0; i < 60; i++) {
                    boolean stopped = i >= 20 && i <= 30;
                    if (!stopped && i > 0) { lat += 0.0007; lon += 0.001; }
                    long time = c.getTimeInMillis() + i * 120000L;
                    if (time > System.currentTimeMillis()) break;
                    Point x = new Point(nextPointId++, time, lat, lon, stopped ? 0 : 35 + i % 5 * 10, 55, t);
                    x.alt += i % 6 * 3; // over the hills, the charge rising to today's value, fewer satellites while stopped
                    x.perbattery = Math.max(0, t.perbattery - (59 - i) / 6);
                    x.battery = String.format(Locale.US, "%.2f", Double.parseDouble(t.battery) * (0.97 + 0.03 * i / 59));
                    x.gpsquantity = Math.max(0, t.gpsquantity - (stopped ? 3 : 0));
                    list.add(x);
                }
            }
            tracks.put(t.code, list);
        }
        Map<String, String> car = alarm("20000000000000000000001");
        Tracker c = trackers.get("20000000000000000000001");
        car.put("zone1", String.format(Locale.US, "%.6f;%.6f;%.6f;%.6f", c.lat + 0.005, c.lat - 0.005, c.lon - 0.008, c.lon + 0.008));
        car.put("zone1_name", "Home");
        car.put("listZONE_onoff1", "1");
        car.put("ListNTF1", "4");
        car.put("listZONE_tzone1", "2");
    }

    /** The tracker's current position becomes a point of its track. */
    static void record(Tracker t) {
        tracks.computeIfAbsent(t.code, k -> new ArrayList<>()).add(new Point(nextPointId++, t.fix, t.lat, t.lon, t.speed, t.azimuth, t));
    }

    /** The geofence settings of a tracker, defaults for a new one. */
    static Map<String, String> alarm(String code) {
        return alarms.computeIfAbsent(code, k -> {
            Map<String, String> a = new LinkedHashMap<>();
            a.put("result", "001");
            for (int i = 1; i <= 4; i++) {
                a.put("zone" + i, "");
                a.put("zone" + i + "_name", "");
                a.put("listZONE_onoff" + i, "2");
                a.put("ListNTF" + i, "2");
                a.put("listZONE_tzone" + i, "0");
            }
            for (String key : List.of("ListON_onoff", "ListON", "ListOFF_onoff", "ListOFF", "ListSLEEP_onoff", "ListSLEEP")) a.put(key, "2");
            a.put("time_off", "0");
            return a;
        });
    }

    static String pointJson(Tracker t, Point x) {
        Date d = new Date(x.time);
        return obj("code", t.code, "result", 0, "lat", round(x.lat), "lng", round(x.lon), "d", new SimpleDateFormat("yyyy-MM-dd").format(d),
                "t", new SimpleDateFormat("HH:mm:ss").format(d), "utc", x.time, "speed", Math.round(x.speed), "azimuth", Math.round(x.azimuth),
                "altitude", x.alt, "gpslbs", "A", "battery", x.battery, "perbattery", x.perbattery, "gpsquantity", x.gpsquantity, "gsmlevel", x.gsmlevel, "id", x.id,
                "device", t.device, "devname", t.name, "username", t.owner, "engine", x.speed > 0 ? 1 : 0, "fuel", fuel(t, x));
    }

    /** Points of t from..to ("yyyy-MM-dd HH:mm:ss"; "" open). */
    static List<Point> between(Tracker t, Map<String, String> p) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long from, to;
        try {
            from = p.getOrDefault("from", "").isEmpty() ? 0 : f.parse(p.get("from")).getTime();
            to = p.getOrDefault("to", "").isEmpty() ? Long.MAX_VALUE : f.parse(p.get("to")).getTime();
        } catch (java.text.ParseException e) {
            return List.of();
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
        long first = t.status == 0 ? Math.max(from, today.getTimeInMillis()) : from; // an unpaid tracker: today's track only
        return tracks.getOrDefault(t.code, List.of()).stream().filter(x -> x.time >= first && x.time <= to).collect(Collectors.toList());
    }

    static String tracksAndZones(String path, Map<String, String> p, Account me, String user) {
        String code = p.getOrDefault("code", "");
        boolean guest = user.equals("guest");
        List<Tracker> seen = guest ? guestTrackers() : me == null ? List.of() : visibleTo(me.login);
        Tracker t = seen.stream().filter(x -> x.code.equals(code)).findFirst().orElse(null);
        SimpleDateFormat full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), day = new SimpleDateFormat("yyyy-MM-dd");
        String ok = "[" + obj("result", "1000") + "]", denied = "[" + obj("result", "003") + "]", error = "[" + obj("result", "002") + "]";
        switch (path) {
            case "/_admin/track": {
                List<Point> list = tracks.getOrDefault(code, List.of());
                Tracker x = trackers.get(code);
                return x == null ? null : list.stream().map(pt -> pointJson(x, pt)).collect(Collectors.joining(",", "[", "]"));
            }
            case "/_admin/alarm":
                return trackers.containsKey(code) ? obj(alarm(code).entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray()) : null;
            case "/viewer_coos_track_more.php":
                if (!guest && me == null) return "[" + obj("code", code, "result", 1) + "]";
                return t == null ? "[]" : between(t, p).stream().map(pt -> pointJson(t, pt)).collect(Collectors.joining(",", "[", "]"));
            case "/getParkingPoint.php": {
                if (t == null) return "[]";
                List<Point> list = between(t, p);
                int park = Integer.parseInt(p.getOrDefault("park", "5")), shutdown = Integer.parseInt(p.getOrDefault("shutdown", "5"));
                List<String> out = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    Point a = list.get(i);
                    if (i > 0 && (a.time - list.get(i - 1).time) / 60000 >= shutdown) {
                        Point b = list.get(i - 1);
                        out.add(obj("lat", round(b.lat), "lng", round(b.lon), "start", full.format(new Date(b.time)), "stop", full.format(new Date(a.time)),
                                "minutes", (a.time - b.time) / 60000, "type", 2));
                    }
                    if (a.speed >= 3) continue;
                    int j = i;
                    while (j + 1 < list.size() && list.get(j + 1).speed < 3 && Math.abs(list.get(j + 1).lat - a.lat) < 0.00045 && Math.abs(list.get(j + 1).lon - a.lon) < 0.0008)
                        j++;
                    long minutes = (list.get(j).time - a.time) / 60000;
                    if (minutes >= park)
                        out.add(obj("lat", round(a.lat), "lng", round(a.lon), "start", full.format(new Date(a.time)), "stop", full.format(new Date(list.get(j).time)),
                                "minutes", minutes, "type", 1));
                    i = j;
                }
                return "[" + String.join(",", out) + "]";
            }
            case "/getday.php": {
                List<String> codes = Arrays.asList(code.split(";"));
                return seen.stream().filter(x -> codes.contains(x.code)).flatMap(x -> tracks.getOrDefault(x.code, List.of()).stream())
                        .map(x -> quote(day.format(new Date(x.time)))).distinct().sorted().collect(Collectors.joining(",", "[", "]"));
            }
            case "/phpb/deletePoint.php": {
                if (me == null) return "1001";
                if (t == null || !t.owner.equals(me.login)) return "1002";
                List<Point> list = tracks.getOrDefault(t.code, new ArrayList<>());
                String date = p.getOrDefault("date", "");
                boolean removed = "2".equals(p.get("type")) ? list.removeIf(x -> day.format(new Date(x.time)).equals(date))
                        : list.removeIf(x -> String.valueOf(x.id).equals(p.get("id")));
                return removed ? "1000" : "1003";
            }
            default: { // the zones: the owner's trackers only
                if (me == null || trackers.get(code) == null) return error;
                if (t == null || !t.owner.equals(me.login)) return denied;
                Map<String, String> a = alarm(code);
                if (path.equals("/viewer4_get_alarm.php"))
                    return obj(a.entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue())).toArray());
                if (path.equals("/tracker_saveZone.php")) {
                    String zone = p.getOrDefault("zone", ""), value = p.getOrDefault("value", "");
                    String[] v = value.split(";");
                    if (!zone.matches("[1-4]") || v.length != 4 || !Arrays.stream(v).allMatch(x -> x.trim().matches("-?\\d+(\\.\\d+)?"))) return error;
                    boolean none = Arrays.stream(v).allMatch(x -> Double.parseDouble(x) == 0);
                    a.put("zone" + zone, none ? "" : value);
                    a.put("zone" + zone + "_name", p.getOrDefault("name", ""));
                    a.put("listZONE_tzone" + zone, none ? "0" : "2".equals(p.get("zonein")) ? "2" : "1");
                    return ok;
                }
                for (String key : a.keySet())
                    if (p.containsKey(key) && !key.equals("result") && !key.matches("zone\\d") && !key.startsWith("listZONE_tzone")) {
                        if (!key.endsWith("_name") && !p.get(key).matches("\\d+")) return error;
                        a.put(key, p.get(key));
                    }
                return ok;
            }
        }
    }

    /** A call to a host named in the setting "down" (a domain that is down) gets 503 and no body; /_admin/* always answers. */
    static boolean down(HttpExchange ex, String path) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        if (path.startsWith("/_admin/") || !Arrays.asList(conf.getProperty("down", "").split(",")).contains(host)) return false;
        ex.sendResponseHeaders(503, -1);
        ex.close();
        return true;
    }

    static List<Tracker> visibleTo(String login) {
        return trackers.values().stream().filter(t -> t.owner.equals(login) || t.friends.contains(login)).collect(Collectors.toList());
    }

    /** What a visitor without an account sees: the demo tracker. */
    static List<Tracker> guestTrackers() {
        return trackers.values().stream().filter(t -> t.owner.equals("robot")).collect(Collectors.toList());
    }

    /** The tracker limit a visitor without an account gets in the device list and positions. */
    static final int GUEST_CDEV = 4;

    /** A tracker's position with its owner's tracker limit (/_admin/state). */
    static String position(Tracker t) {
        Account owner = accounts.get(t.owner);
        return position(t, owner == null ? GUEST_CDEV : owner.cdev);
    }

    /** The rest-of-month part of a monthly cost, as act=enable/pay/settariff charge it: cost / days of month * days left. */
    static long monthRest(int cost) {
        Calendar c = Calendar.getInstance();
        int days = c.getActualMaximum(Calendar.DATE);
        return (long) (cost / days) * (days - c.get(Calendar.DAY_OF_MONTH));
    }

    /** A tracker's position as viewer_coos_s.php gives it to a requester whose tracker limit is cdev. */
    static String position(Tracker t, int cdev) {
        long now = System.currentTimeMillis(), diff = t.fix == 0 ? 0 : (now - t.fix) / 1000;
        Date fix = new Date(t.fix == 0 ? now : t.fix);
        List<Point> list = tracks.getOrDefault(t.code, List.of());
        List<Object[]> events = list.isEmpty() ? List.of() : pointEvents(t, list.size() > 1 ? list.get(list.size() - 2) : null, list.get(list.size() - 1));
        String pos = obj("code", t.code, "result", 0, "cdev", cdev, "lat", round(t.lat), "lng", round(t.lon),
                "d", new SimpleDateFormat("yyyy-MM-dd").format(fix), "t", new SimpleDateFormat("HH:mm:ss").format(fix), "utc", fix.getTime(),
                "diff_time", diff, "act", t.fix == 0 || diff >= 3600 ? 3 : diff < 600 ? 1 : 2, "gpslbs", t.fix == 0 ? "s" : "A", "speed", Math.round(t.speed),
                "azimuth", Math.round(t.azimuth), "altitude", t.altitude, "battery", t.battery, "perbattery", t.perbattery, "gpsquantity", t.gpsquantity,
                "gsmlevel", t.gsmlevel, "device", t.device, "devname", t.name, "username", t.owner, "enabled", t.enable, "status", t.status, "id", t.id,
                "eventcode", events.isEmpty() ? "" : String.valueOf(events.get(0)[0]), "wieventcode", events.isEmpty() ? 1 : 2, "sos", t.sos);
        // the first event at the tracker's latest point (its journal type and text); none: eventcode "", wieventcode 1 and no eventtext
        return events.isEmpty() ? pos : pos.substring(0, pos.length() - 1) + ",\"eventtext\":" + quote((String) events.get(0)[1]) + "}";
    }

    /** rttinfo.php's checkimei for an account that checks the phone's IMEI (else null): 1102 its own tracker's, 1103 another account's,
     *  1104 unknown and a tracker may still be added, 1105 unknown at the tracker limit. */
    static Integer checkImei(Account me, String imei) {
        if (!me.checkimei || imei.isEmpty()) return null;
        Tracker t = trackers.values().stream().filter(x -> x.imei.equals(imei)).findFirst().orElse(null);
        if (t != null) return t.owner.equals(me.login) ? 1102 : 1103;
        return trackers.values().stream().filter(x -> x.owner.equals(me.login)).count() < me.cdev ? 1104 : 1105;
    }

    /** A period end as sent ("yyyy-MM-dd HH:mm" or with seconds, "" = open) as stored. */
    static String linkDate(String s) {
        s = s.trim();
        return s.isEmpty() ? OPEN : s.length() == 16 ? s + ":00" : s;
    }

    static double round(double v) { return Math.round(v * 1e6) / 1e6; }

    record Raw(String json) {}

    static Raw raw(String json) { return new Raw(json); }

    /** A tracker's saved settings (tracker_saveSettings.php) over those of a new one, as the device list gives them to the owner. */
    static String settings(Tracker t) {
        Map<String, String> s = new TreeMap<>(Map.of("ktime", "0", "kdist", "0", "kspeed", "1", "viewtime", "1", "sorttrack", "1", "server", "1", "rprotocol", "2"));
        s.putAll(t.params);
        s.put("retrans", s.getOrDefault("rhost", "").isEmpty() || s.getOrDefault("rport", "").isEmpty() ? "0" : "1");
        return s.entrySet().stream().map(e -> quote(e.getKey()) + ":" + quote(e.getValue())).collect(Collectors.joining(",", "{", "}"));
    }

    // ---- Stationary objects, tracker events and the sensor values of points (reports and journal) ----

    /** A stationary object of an account: type 1 for all its trackers, 2 for the tracker code. */
    static class StatObj {
        int id, type = 1;
        String code = "", name = "", icon = "1", color = "red";
        double lat, lon;
        String json() {
            Tracker t = trackers.get(code);
            return obj("id", id, "type", type, "code", code, "ident", t == null ? "" : t.imei, "name", name, "icon", icon, "color", color, "lat", lat, "lon", lon);
        }
    }
    static final Map<String, List<StatObj>> statObjs = new HashMap<>();
    static int nextStatId;

    static synchronized void seedStatObjects() {
        statObjs.clear();
        nextStatId = 1;
        Tracker car = trackers.get("20000000000000000000001");
        StatObj office = new StatObj();
        office.id = nextStatId++;
        office.name = "Office";
        office.lat = round(car.lat - 0.02 + 19 * 0.0007); // where the seeded trips stop
        office.lon = round(car.lon - 0.03 + 19 * 0.001);
        statObjs.computeIfAbsent("demo@example.com", k -> new ArrayList<>()).add(office);
    }

    static String statObjects(Map<String, String> p, Account me, String check) {
        if (me == null) return obj("result", Integer.parseInt(check));
        List<StatObj> list = statObjs.computeIfAbsent(me.login, k -> new ArrayList<>());
        String action = p.getOrDefault("action", "");
        StatObj o = action.equals("add") ? new StatObj() : list.stream().filter(x -> String.valueOf(x.id).equals(p.get("id"))).findFirst().orElse(null);
        switch (action) {
            case "get": {
                List<StatObj> page = list;
                int n = p.containsKey("page") ? Math.max(1, Integer.parseInt(p.get("page"))) : 0;
                if (n > 0) page = list.subList(Math.min(list.size(), (n - 1) * 20), Math.min(list.size(), n * 20));
                return obj("result", 1000, "count", list.size(), "page", n, "data", raw(page.stream().map(StatObj::json).collect(Collectors.joining(",", "[", "]"))));
            }
            case "add": case "edit": {
                if (o == null) return obj("result", 1003);
                String name = p.getOrDefault("name", "").trim(), code = p.getOrDefault("code", "");
                double lat, lon;
                try {
                    lat = Double.parseDouble(p.getOrDefault("lat", ""));
                    lon = Double.parseDouble(p.getOrDefault("lon", ""));
                } catch (NumberFormatException e) {
                    return obj("result", 1005);
                }
                if (name.isEmpty() || Math.abs(lat) > 90 || Math.abs(lon) > 180) return obj("result", 1005);
                int type = "2".equals(p.get("type")) ? 2 : 1;
                if (type == 2 && visibleTo(me.login).stream().noneMatch(t -> t.code.equals(code))) return obj("result", 1003);
                o.name = name; o.lat = lat; o.lon = lon; o.type = type; o.code = type == 2 ? code : "";
                o.icon = p.getOrDefault("icon", o.icon);
                o.color = p.getOrDefault("color", o.color);
                if (action.equals("add")) { o.id = nextStatId++; list.add(o); }
                return obj("result", 1000, "id", o.id);
            }
            case "delete":
                if (o == null) return obj("result", 1003);
                list.remove(o);
                return obj("result", 1000);
            default:
                return obj("result", 1005);
        }
    }

    /** A 32x32 PNG: a filled circle of the colour (red, blue, green, else black) on transparency. */
    static byte[] statIcon(String color) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(color.equals("red") ? java.awt.Color.RED : color.equals("blue") ? java.awt.Color.BLUE : color.equals("green") ? java.awt.Color.GREEN : java.awt.Color.BLACK);
        g.fillOval(2, 2, 28, 28);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The fuel level at the point: 50 l at the day's first point, -0.4 l a moving point, +20 l at the day's fifth standing point;
     *  0 all along for the trackers of the setting nofuel (a sensor that reads nothing). */
    static double fuel(Tracker t, Point x) {
        if (Arrays.asList(conf.getProperty("nofuel", "").split(",")).contains(t.code)) return 0;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String d = day.format(new Date(x.time));
        double v = 50;
        int standing = 0;
        for (Point q : tracks.getOrDefault(t.code, List.of())) {
            if (q.time > x.time) break;
            if (!day.format(new Date(q.time)).equals(d)) continue;
            if (q.speed > 0) v -= 0.4;
            else if (++standing == 5) v += 20;
        }
        return Math.round(v * 10) / 10.0;
    }

    /** tparam.php act=events: the events of the trackers' stored points in the period. */
    static String events(Map<String, String> p, Account me, String check) {
        if (me == null) return "[" + obj("result", Integer.parseInt(check)) + "]";
        List<String> imeis = Arrays.asList(p.getOrDefault("imei", "").split(","));
        String start = p.getOrDefault("start", ""), stop = p.getOrDefault("stop", "");
        int only = Integer.parseInt(p.getOrDefault("eventtype", "-1").trim().isEmpty() ? "-1" : p.get("eventtype").trim());
        List<String> listed = p.getOrDefault("event", "").isEmpty() ? List.of() : Arrays.asList(p.get("event").split(","));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("HH:mm:ss");
        List<String> out = new ArrayList<>();
        out.add(obj("result", 1000));
        for (Tracker t : visibleTo(me.login)) {
            if (!imeis.contains(t.imei)) continue;
            Point prev = null;
            for (Point x : tracks.getOrDefault(t.code, List.of())) {
                String d = day.format(new Date(x.time));
                if (d.compareTo(start) < 0 || d.compareTo(stop) > 0) continue;
                for (Object[] e : pointEvents(t, prev, x)) {
                    int type = (Integer) e[0];
                    if (only != -1 && type != only || !listed.isEmpty() && !listed.contains(String.valueOf(type))) continue;
                    String tm = time.format(new Date(x.time));
                    out.add(obj("imei", t.imei, "device", t.name, "d", d, "t", tm, "dEvent", d, "tEvent", tm, "text", (String) e[1], "eventtype", type,
                            "position", round(x.lat) + "," + round(x.lon)));
                }
                prev = x;
            }
        }
        return "[" + String.join(",", out) + "]";
    }

    /** The events at point x of t after prev (null: none), each {type, text}: 1 entered / 2 left a geofence that is on, 3 speed over
     *  a "speed" notification's max, 4 a sensor notification's value leaving min..max, 5 started moving, 6 stopped. */
    static List<Object[]> pointEvents(Tracker t, Point prev, Point x) {
        Map<String, String> alarm = alarms.getOrDefault(t.code, Map.of());
        List<Notify> rules = notifies.getOrDefault(t.code, List.of());
        List<Object[]> found = new ArrayList<>();
        for (int k = 1; k <= 4 && prev != null; k++) {
            String[] z = alarm.getOrDefault("zone" + k, "").split(";");
            if (z.length != 4 || !"1".equals(alarm.get("listZONE_onoff" + k))) continue;
            boolean was = inZone(z, prev), is = inZone(z, x);
            String name = alarm.getOrDefault("zone" + k + "_name", "").isEmpty() ? "Zone " + k : alarm.get("zone" + k + "_name");
            if (was != is) found.add(new Object[]{is ? 1 : 2, (is ? "Entered " : "Left ") + name});
        }
        for (Notify n : rules) {
            double v = n.id.equals("speed") ? x.speed : n.id.equals("fuel") ? fuel(t, x) : Double.NaN;
            double before = prev == null ? Double.NaN : n.id.equals("speed") ? prev.speed : n.id.equals("fuel") ? fuel(t, prev) : Double.NaN;
            if (Double.isNaN(v)) continue;
            boolean out1 = outside(n, v), out0 = !Double.isNaN(before) && outside(n, before);
            if (out1 && !out0)
                found.add(n.id.equals("speed") ? new Object[]{3, "Speed " + Math.round(v) + " km/h over " + n.max}
                        : new Object[]{4, n.id + " " + v + " out of " + n.min + ".." + n.max});
        }
        if (prev != null && prev.speed == 0 && x.speed > 0) found.add(new Object[]{5, "Started moving"});
        if (prev != null && prev.speed > 0 && x.speed == 0) found.add(new Object[]{6, "Stopped"});
        return found;
    }

    /** zone "north lat;south lat;west lon;east lon" holds the point. */
    static boolean inZone(String[] z, Point x) {
        try {
            return x.lat <= Double.parseDouble(z[0]) && x.lat >= Double.parseDouble(z[1]) && x.lon >= Double.parseDouble(z[2]) && x.lon <= Double.parseDouble(z[3]);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static boolean outside(Notify n, double v) {
        return !n.max.isEmpty() && v > Double.parseDouble(n.max) || !n.min.isEmpty() && v < Double.parseDouble(n.min);
    }

    /** {"k":v,...}: strings quoted, numbers and booleans as they are, Raw as given. */
    static String obj(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add(quote((String) kv[i]) + ":" + (v instanceof String ? quote((String) v) : v instanceof Raw ? ((Raw) v).json() : String.valueOf(v)));
        }
        return j.toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static String code6() { return String.format("%06d", rnd.nextInt(1000000)); }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
