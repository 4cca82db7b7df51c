package com.jallador.m2active.client.custom;

import a.a.a.a.b_2;
import a.a.a.a.d;
import a.a.a.a.f;
import a.a.a.a.h;
import a.a.a.a.i;

import com.jallador.proto.MessageReader;
import com.jallador.m2active.client.platform.Platform;
import com.jallador.m2active.client.network.ConnectionListener2;
import com.jallador.m2active.client.network.MessageBuffer;
import com.jallador.m2active.client.network.SocketConnectionManager;
import com.jallador.m2active.client.runtime.BaseOperation;
import com.jallador.messages.MessageTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This is a single static instance exposed to scripts as LiveTimingFeed. It merges a one-off
 * snapshot with the live broadcast stream and forwards each decoded message to the script callback
 * registered for it.
 */
public class LiveTimingFeed extends BaseOperation implements ConnectionListener2 {

    private static class ConnectToFeed implements i {
        public int a(h arguments, int count) {
            // The session id arrives as a script number, so it must be a Double, and intValue
            // truncates any fraction.
            if (1 != count) {
                throw new RuntimeException("Incorrect number of arguments: expecting session id");
            }

            final Double jobId = (Double)arguments.a(0);
            instance.subscribe(jobId.intValue());
            return 0;
        }
    }

    /**
     * This listener fetches the snapshot for the current session on its own connection. It acts
     * only while the feed is SUBSCRIBING.
     */
    private class LiveTimingSnapshotFetcher implements ConnectionListener2 {

        MessageBuffer buffer;
        ByteArrayOutputStream bytes;

        public void onClosed(String key) {
            if (connectionState == CONNECTION_STATE_SUBSCRIBING) {
                try {
                    // The snapshot is parsed only when its connection closes, because the bytes
                    // arrive over several onData calls and form one ItemList only once the stream
                    // is complete.
                    MessageTypes.Settings2 buildMessages = MessageTypes.Settings2.parseFrom(MessageReader.newInstance(bytes.toByteArray()));
                    int count = buildMessages.getEntriesCount();
                    for (int i = 0; i < count; i++) {
                        MessageTypes.Envelope envelope = buildMessages.getEntries(i);
                        dispatchMessage(envelope);
                    }

                    // The queued broadcast envelopes are drained and the state is switched inside
                    // one lock, and the broadcast onData checks the state under the same lock. So
                    // no envelope can be queued after the drain and then be missed, and no live
                    // envelope is dispatched ahead of the snapshot.
                    synchronized (lock) {
                        while (pendingMessages.size() > 0) {
                            dispatchMessage((MessageTypes.Envelope)pendingMessages.elementAt(0));
                            pendingMessages.removeElementAt(0);
                        }
                        connectionState = CONNECTION_STATE_SNAPSHOT_RECEIVED;
                    }
                }
                catch (IOException e) {
                    // A snapshot that does not parse leaves the feed as unavailable as a refused one.
                    e.printStackTrace();
                    runFunctionOnMainThread(feedUnavailableFunction);
                }
            }
        }

        public void onOpened(String key) {
            if (connectionState == CONNECTION_STATE_SUBSCRIBING) {
                // The byte collector is created here, so snapshot data is expected only after the
                // connection has opened.
                bytes = new ByteArrayOutputStream();
                byte[] a = new byte[4];

                // The session id is written big-endian as four bytes. For example, 258 becomes 00
                // 00 01 02.
                a[0] =  (byte)((sessionId >> 24) & 0xFF);
                a[1] =  (byte)((sessionId >> 16) & 0xFF);
                a[2] =  (byte)((sessionId >> 8) & 0xFF);
                a[3] =  (byte)((sessionId >> 0) & 0xFF);
                SocketConnectionManager.getInstance().sendData("ltf-snapshot", a);
            }
        }

        public void onUnavailable(String key) {
            if (connectionState == CONNECTION_STATE_SUBSCRIBING) {
                runFunctionOnMainThread(feedUnavailableFunction);
            }
        }

        /**
         * When the connection manager reconnects during a subscription, the whole subscription is
         * restarted, including a fresh pending queue.
         */
        public void onConnected() {
            if (connectionState == CONNECTION_STATE_SUBSCRIBING) {
                subscribe(sessionId);
            }
        }

        public void onData(String key) {
            try {
                bytes.write(buffer.getData());
            }
            catch (IOException e) {
                // Resetting to INITIAL makes onClosed skip parsing the partial snapshot.
                connectionState = CONNECTION_STATE_INITIAL;
                e.printStackTrace();
            }

            // The buffer is cleared after each chunk so the next allocateBuffer call creates one
            // of the newly requested size.
            buffer = null;
        }

        /**
         * A buffer that has not yet been consumed by onData is returned as is, and the requested
         * size is then ignored.
         */
        public MessageBuffer allocateBuffer(int size) {
            if (buffer == null) {
                buffer = new MessageBuffer(size);
            }
            return buffer;
        }
    }

    /**
     * Only the broadcast connection is closed, while the connection state and the snapshot
     * connection are left unchanged.
     */
    private static class DisconnectFromFeed implements i {
        public int a(h arguments, int count) {
            instance.unsubscribe();
            return 0;
        }
    }

    /**
     * These lookup tables are filled by the constructor. Their lengths are the upper bounds used
     * by the range checks in the send methods.
     */
    private static int[] flagColors = new int[8];
    private static String[] trackStatusNames = new String[6];
    private static String[] weatherNames = new String[8];
    private static String[] raceStatusNames = new String[3];
    private static String[] sessionTypeNames = new String[4];

    private static LiveTimingFeed instance;
    private static int sessionId;
    private static int clockOffset;
    /**
     * The state only advances from SUBSCRIBING to SNAPSHOT_RECEIVED once the snapshot and the
     * queued messages have been dispatched.
     */
    private static final int CONNECTION_STATE_INITIAL = 0;
    private static final int CONNECTION_STATE_SUBSCRIBING = 1;
    private static final int CONNECTION_STATE_SNAPSHOT_RECEIVED = 2;
    // Indexed by session type, then by driver data field number - 1
     private static boolean[][] fieldAvailability;

    /**
     * The initial value 3 selects the all-false availability row, so no driver data is forwarded
     * until a feed type message arrives.
     */
    private int sessionType = 3;

    private int connectionState = CONNECTION_STATE_INITIAL;
    private Vector pendingMessages;
    private Object lock = new Object();
    private LiveTimingSnapshotFetcher snapshotFetcher = new LiveTimingSnapshotFetcher();
    private f driverDataFunction = null;
    private f q107TimeFunction = null;
    private f driverPositionFunction = null;
    private f feedTypeFunction = null;
    private f feedUnavailableFunction = null;
    private f feedConnectedFunction = null;
    private f feedDisconnectedFunction = null;
    private f addCommentFunction = null;
    private f trackStatusFunction = null;
    private f weatherFunction = null;
    private f timestampFunction = null;
    private f streamStatusFunction = null;
    private f sectorSpeedFunction = null;
    private f safetyMessageFunction = null;
    private f validFunction = null;
    private f standingsFunction = null;
    private f raceDataFunction = null;
    private f clockFunction = null;
    private f fastestFunction = null;
    private f driversFunction = null;
    private f updateFunction = null;
    private f qualifyingFunction = null;

    private MessageBuffer snapshotBuffer = null;

    static {
        registerClass("LiveTimingFeed", LiveTimingFeed.class);
        registerLocalProperty("driverDataUpdated");
        registerLocalProperty("q107TimeUpdated");
        registerLocalProperty("driverPositionUpdated");
        registerLocalProperty("feedType");
        registerLocalProperty("feedUnavailable");
        registerLocalProperty("feedConnected");
        registerLocalProperty("feedDisconnected");
        registerLocalProperty("addComment");
        registerLocalProperty("trackStatusChanged");
        registerLocalProperty("updateWeather");
        registerLocalProperty("updateTimestamp");
        registerLocalProperty("streamStatusChanged");
        registerLocalProperty("sectorSpeedChanged");
        registerLocalProperty("setSafetyMessage");
        registerLocalProperty("setValid");
        registerLocalProperty("setStandings");
        registerLocalProperty("addRaceData");
        registerLocalProperty("updateClock");
        registerLocalProperty("clockOffset");
        registerLocalProperty("updateFastest");
        registerLocalProperty("setDrivers");
        registerLocalProperty("setUpdate");
        registerLocalProperty("updateQualifyingSession");

        registerMethod("connectToFeed", new ConnectToFeed());
        registerMethod("disconnectFromFeed", new DisconnectFromFeed());

        instance = new LiveTimingFeed();
        commitStaticClass(instance);

        // A value of -1 means no session has been requested yet.
        sessionId = -1;
        clockOffset = 0;
        fieldAvailability = new boolean[][] {
            {true, true, true, true, true, true, true, true, true, false, false, false, false},
            {true, true, true, true, true, true, true, true, true, true, false, false, false},
            {true, true, true, true, true, true, true, false, true, false, true,  false, true},
            {false, false, false, false, false, false, false, false, false, false, false, false, false}
        };
    }

    protected LiveTimingFeed() {
        super("LiveTimingFeed");

        flagColors[0] = 0xFF6600;
        flagColors[1] = 0xFFFFFF;
        flagColors[2] = 0xFF0000;
        flagColors[3] = 0x00FF00;
        flagColors[4] = 0xE900E7;
        flagColors[5] = 0x00FFFF;
        flagColors[6] = 0xFFFF00;
        flagColors[7] = 0x999999;

        trackStatusNames[0] = "unknown";
        trackStatusNames[1] = "greencircle";
        trackStatusNames[2] = "yellowtriangle";
        trackStatusNames[3] = "yellowscs";
        trackStatusNames[4] = "yellowscd";
        trackStatusNames[5] = "redsquare";

        weatherNames[0] = "unknown";
        weatherNames[1] = "trackTemp";
        weatherNames[2] = "airTemp";
        weatherNames[3] = "wetDry";
        weatherNames[4] = "windSpeed";
        weatherNames[5] = "humidity";
        weatherNames[6] = "pressure";
        weatherNames[7] = "windDirection";

        // Entries are assigned by index, not in order, and the index is the status code from the
        // feed.
        raceStatusNames[0] = "normal";
        raceStatusNames[2] = "finished";
        raceStatusNames[1] = "finalized";

        // Index 0 is left null, so a session version of 0 gives a null type.
        sessionTypeNames[2] = "practice";
        sessionTypeNames[3] = "qualify";
        sessionTypeNames[1] = "race";
    }

    /**
     * Session id 0 opens the live broadcast connection, and any other id closes it and relies on
     * the snapshot alone. The snapshot connection is opened in both cases.
     */
    private void subscribe(int sessionId) {
        // The pending queue is replaced before the state becomes SUBSCRIBING, so envelopes left
        // over from an earlier subscription are discarded.
        pendingMessages = new Vector();
        LiveTimingFeed.sessionId = sessionId;
        synchronized (lock) {
            connectionState = CONNECTION_STATE_SUBSCRIBING;
        }

        if (sessionId == 0) {
            SocketConnectionManager.getInstance().openConnection("ltf-broadcast", "formula1", this);
        }
        else {
            SocketConnectionManager.getInstance().closeConnection("ltf-broadcast");
        }

        SocketConnectionManager.getInstance().openConnection("ltf-snapshot", "formula1", snapshotFetcher);
    }

    private void unsubscribe() {
        SocketConnectionManager.getInstance().closeConnection("ltf-broadcast");
    }

    protected boolean localSet(String key, f value) {
        boolean result = false;
        // Keys are compared by reference, not by equals. A key only matches when it is the same
        // string instance as the literal registered in the static block, and any other key leaves
        // result false.
        if ("driverDataUpdated" == key) {
            driverDataFunction = value;
            result = true;
        }
        else if ("q107TimeUpdated" == key) {
            q107TimeFunction = value;
            result = true;
        }
        else if ("driverPositionUpdated" == key) {
            driverPositionFunction = value;
            result = true;
        }
        else if ("feedUnavailable" == key) {
            feedUnavailableFunction = value;
            result = true;
        }
        else if ("feedConnected" == key) {
            feedConnectedFunction = value;
            result = true;
        }
        else if ("feedDisconnected" == key) {
            feedDisconnectedFunction = value;
            result = true;
        }
        else if ("feedType" == key) {
            feedTypeFunction = value;
            result = true;
        }
        else if ("addComment" == key) {
            addCommentFunction = value;
            result = true;
        }
        else if ("trackStatusChanged" == key) {
            trackStatusFunction = value;
            result = true;
        }
        else if ("updateWeather" == key) {
            weatherFunction = value;
            result = true;
        }
        else if ("updateTimestamp" == key) {
            timestampFunction = value;
            result = true;
        }
        else if ("streamStatusChanged" == key) {
            streamStatusFunction = value;
            result = true;
        }
        else if ("sectorSpeedChanged" == key) {
            sectorSpeedFunction = value;
            result = true;
        }
        else if ("setSafetyMessage" == key) {
            safetyMessageFunction = value;
            result = true;
        }
        else if ("setValid" == key) {
            validFunction = value;
            result = true;
        }
        else if ("setStandings" == key) {
            standingsFunction = value;
            result = true;
        }
        else if ("addRaceData" == key) {
            raceDataFunction = value;
            result = true;
        }
        else if ("updateClock" == key) {
            clockFunction = value;
            result = true;
        }
        else if ("updateFastest" == key) {
            fastestFunction = value;
            result = true;
        }
        else if ("setDrivers" == key) {
            driversFunction = value;
            result = true;
        }
        else if ("setUpdate" == key) {
            updateFunction = value;
            result = true;
        }
        else if ("updateQualifyingSession" == key) {
            qualifyingFunction = value;
            result = true;
        }
        return result;
    }

    protected Object localGet(String key) {
        if ("clockOffset" == key) {
            // The offset is exposed in seconds as the local clock minus the server clock.
            return new Double(clockOffset);
        }
        else {
            return super.localGet(key);
        }
    }

    /**
     * This fires for any key the listener was registered for.
     */
    public void onClosed(String key) {
        runFunctionOnMainThread(feedDisconnectedFunction);
    }

    /**
     * The message is printed for any key, but the connected callback fires only for the broadcast
     * connection.
     */
    public void onOpened(String key) {
        System.out.println("Connected to feed");
        if ("ltf-broadcast".equals(key)) {
            runFunctionOnMainThread(feedConnectedFunction);
        }
    }

    public void onUnavailable(String key) {
        if ("ltf-broadcast".equals(key)) {
            runFunctionOnMainThread(feedUnavailableFunction);
        }
    }

    /**
     * A reconnect re-subscribes with the last session id, which is still -1 if no session was ever
     * requested.
     */
    public void onConnected() {
        subscribe(sessionId);
    }

    public void onData(String key) {

        try {
            MessageTypes.Envelope envelope = MessageTypes.Envelope.parseFrom(MessageReader.newInstance(snapshotBuffer.getData()));

            // Until the snapshot has been applied, live envelopes are queued in arrival order
            // rather than dispatched. The snapshot fetcher replays them after the snapshot so they
            // are never overwritten by older snapshot data.
            synchronized (lock) {
                if (connectionState == CONNECTION_STATE_SNAPSHOT_RECEIVED) {
                    dispatchMessage(envelope);
                }
                else {
                    pendingMessages.addElement(envelope);
                }
            }
        }
        catch (IOException e) {
            System.err.println("ERROR!:" + e);
            e.printStackTrace();
        }
        // The buffer is cleared so the next allocateBuffer call allocates a fresh buffer sized for
        // the next message.
        snapshotBuffer = null;
    }

    /**
     * An envelope may carry several fields, and they are handled in this fixed order. Feed type
     * comes before timing, so driver data in the same envelope is filtered against the session
     * type it just set.
     */
    private void dispatchMessage(MessageTypes.Envelope envelope) {
        if (envelope.hasDimensions()) {
            sendFeedType(envelope.getDimensions());
        }
        if (envelope.hasDescription()) {
            sendQ107Time(envelope.getDescription());
        }
        if (envelope.hasCoordinates()) {
            sendDriverPosition(envelope.getCoordinates());
        }
        if (envelope.hasTiming()) {
            sendDriverData(envelope.getTiming());
        }
        if (envelope.hasCaption()) {
            sendComment(envelope.getCaption());
        }
        if (envelope.hasPlacement()) {
            sendClockUpdate(envelope.getPlacement());
        }
        if (envelope.hasSlot()) {
            sendTimestamp(envelope.getSlot());
        }
        if (envelope.hasMeasure()) {
            sendWeather(envelope.getMeasure());
        }
        if (envelope.hasIndex()) {
            sendTrackStatus(envelope.getIndex());
        }
        if (envelope.hasText()) {
            sendSafetyMessage(envelope.getText());
        }
        if (envelope.hasToggle()) {
            sendValid(envelope.getToggle());
        }
        if (envelope.hasCounter()) {
            sendStatus(envelope.getCounter());
        }
        if (envelope.hasSettings()) {
            sendRaceData(envelope.getSettings());
        }
        if (envelope.hasBundle()) {
            sendStandings(envelope.getBundle());
        }
        if (envelope.hasLongValue()) {
            // this is a clock offset signal - units are milliseconds!
            final long clock = envelope.getLongValue().getValue();
            // The server value is in milliseconds and is divided down to seconds before
            // subtracting, and the int cast truncates. For example, a local time of 1000000 and a
            // server value of 999995000 ms (999995 s) give an offset of 5.
            clockOffset = (int) (Platform.getInstance().getDevice().getUnixTimestamp() - (clock / 1000));
        }
        if (envelope.hasBatch()) {
            sendSectorSpeeds(envelope);
        }
        if (envelope.hasHeader()) {
            sendFastest(envelope);
        }
        if (envelope.hasGroups()) {
            sendDrivers(envelope.getGroups());
        }
        if (envelope.hasFlag()) {
            sendUpdateFlag(envelope.getFlag());
        }
        if (envelope.hasRevision()) {
            sendQualifyingSession(envelope.getRevision());
        }
    }

    private void sendQualifyingSession(int revision) {
        runFunctionOnMainThreadWithHighPriority(qualifyingFunction, new Double(revision));
    }

    private void sendUpdateFlag(MessageTypes.Flag flag) {
        Boolean loaded = Boolean.FALSE;
        if (flag.getFlag()) {
            loaded = Boolean.TRUE;
        }
        runFunctionOnMainThreadWithHighPriority(updateFunction, loaded);
    }

    private void sendDrivers(MessageTypes.GroupList groups) {
        int count = groups.getGroupsCount();
        b_2 table = new d();
        for (int i = 0; i < count; i++) {
            MessageTypes.Profile profile = groups.getGroups(i);
            b_2 driver = new d();
            driver.rawset("abbr", profile.getLabel());
            driver.rawset("name", profile.getName());
            driver.rawset("time", profile.getSummary());
            driver.rawset("car", new Double(profile.getScore()));
            driver.rawset("points", new Double(profile.getCount()));
            // Drivers are keyed from 0 here, unlike the 1-based tables elsewhere. In Lua, index 0
            // is not counted by the length operator or by ipairs.
            table.rawset(new Double(i), driver);
        }
        runFunctionOnMainThread(driversFunction, table);
    }

    private void sendFastest(MessageTypes.Envelope envelope) {
        MessageTypes.Header2 headerMessages = envelope.getHeader();
        int lapNumber = headerMessages.getCode();
        String driver = headerMessages.getMessage();

        Object[] params =
        {
            new Double(lapNumber),
            driver
        };
        runFunctionOnMainThreadWithHighPriority(fastestFunction, params);
    }

    private void sendSectorSpeeds(MessageTypes.Envelope envelope) {
        MessageTypes.Batch batch = envelope.getBatch();

        int sector = batch.getPriority();
        int count = batch.getEntriesCount();
        b_2 result = new d();
        for (int i = 0; i < count; i++) {
            b_2 entry = new d();
            MessageTypes.Pair entryMessage = batch.getEntries(i);
            entry.rawset("name", entryMessage.getKey());
            entry.rawset("speed", new Double(entryMessage.getValue()));
            // Entries are keyed from 1 so the script can iterate them as a Lua sequence.
            result.rawset(new Double(i + 1), entry);
        }
        Object[] params =
        {
            new Double(sector),
            result
        };
        runFunctionOnMainThreadWithHighPriority(sectorSpeedFunction, params);
    }

    private void sendClockUpdate(MessageTypes.Placement placement) {
        Boolean visible = Boolean.FALSE;
        if (placement.isVisible()) {
            visible = Boolean.TRUE;
        }
        Object[] params =
        {
            new Double(placement.getPosition()),
            visible
        };
        runFunctionOnMainThreadWithHighPriority(clockFunction, params);
    }

    private void sendStandings(MessageTypes.Bundle2 bundle) {
        b_2 rows = new d();
        int count = bundle.getItemsCount();
        for (int i = 0; i < count; i++) {
            MessageTypes.Profile profile = bundle.getItems(i);
            b_2 row = new d();
            row.rawset("abbr", profile.getLabel());
            row.rawset("name", profile.getName());
            row.rawset("time", profile.getSummary());
            row.rawset("car", new Double(profile.getScore()));
            row.rawset("points", new Double(profile.getCount()));
            // Rows are keyed by rank, so two profiles with the same rank leave only the later one.
            rows.rawset(new Double(profile.getRank()), row);
        }

        count = bundle.getExtrasCount();
        b_2 extra = new d();
        for (int i = 0; i < count; i++) {
            MessageTypes.Record record = bundle.getExtras(i);
            b_2 row = new d();
            row.rawset("name", record.getText());
            row.rawset("points", new Double(record.getNumber()));
            // Extras are keyed by getOther, so duplicate values overwrite earlier rows.
            extra.rawset(new Double(record.getOther()), row);
        }

        Object[] params =
        {
            rows, extra
        };

        runFunctionOnMainThreadWithHighPriority(standingsFunction, params);
    }

    private void sendRaceData(MessageTypes.Settings settings) {
        b_2 result = new d();
        result.rawset("circuitName", settings.getName());
        result.rawset("country", settings.getLabel());
        result.rawset("dates", settings.getTag());
        result.rawset("id", new Double(settings.getPriority()));
        result.rawset("laps", new Double(settings.getWeight()));

        int count = settings.getEntriesCount();
        for (int i = 0; i < count; i++) {
            MessageTypes.Item item = settings.getEntries(i);
            b_2 rows = new d();
            if (item.isEnabled()) {
                rows.rawset("complete", Boolean.TRUE);
            }
            else {
                rows.rawset("complete", Boolean.FALSE);
            }
            rows.rawset("startTime", item.getTitle());
            rows.rawset("date", item.getSubtitle());
            rows.rawset("name", item.getCode());
            rows.rawset("id", new Double(item.getLevel()));
            int version = item.getVersion();
            rows.rawset("type", (version >= 0 && version < sessionTypeNames.length) ? sessionTypeNames[version] : null);
            // Milliseconds are converted to whole seconds by integer division, so 1500 becomes 1.
            rows.rawset("startTimestamp", new Double(item.getTimestamp() / 1000));
            rows.rawset("q107Time", item.getNote());

            int standingsCount = item.getChildrenCount();
            b_2 standings = new d();
            for (int j = 0; j < standingsCount; j++) {
                MessageTypes.Profile profile = item.getChildren(j);
                b_2 row = new d();
                row.rawset("abbr", profile.getLabel());
                row.rawset("name", profile.getName());
                row.rawset("time", profile.getSummary());
                if (profile.hasRegion()) {
                    row.rawset("team", profile.getRegion());
                }
                row.rawset("car", new Double(profile.getScore()));
                row.rawset("points", new Double(profile.getCount()));
                standings.rawset(new Double(profile.getRank()), row);
                // The row is already stored in standings, so setting this field afterwards still
                // shows up in the table.
                if (profile.hasOwner()) {
                    row.rawset("positionDescription", profile.getOwner());
                }
            }
            rows.rawset("drivers", standings);

            result.rawset(new Double(i + 1), rows);
        }

        runFunctionOnMainThreadWithHighPriority(raceDataFunction, result);
    }

    private void sendStatus(MessageTypes.Counter status) {
        int statusIndex = status.getCount();
        // Status codes outside the name table are dropped silently, with no callback.
        if (statusIndex < 0 || statusIndex >= raceStatusNames.length) {
            return;
        }
        runFunctionOnMainThreadWithHighPriority(streamStatusFunction, raceStatusNames[statusIndex]);
    }

    private void sendValid(MessageTypes.Toggle toggle) {
        Boolean loaded = Boolean.FALSE;
        if (toggle.isEnabled()) {
            loaded = Boolean.TRUE;
        }
        runFunctionOnMainThreadWithHighPriority(validFunction, loaded);
    }

    private void sendSafetyMessage(MessageTypes.Text text) {
        runFunctionOnMainThreadWithHighPriority(safetyMessageFunction, text.getText());
    }

    private void sendTimestamp(MessageTypes.Slot slot) {
        runFunctionOnMainThreadWithHighPriority(timestampFunction, new Double(slot.getSlot()));
    }

    private void sendWeather(MessageTypes.Measure measure) {
        int weatherIndex = measure.getCount();
        // Unknown weather indices are dropped silently.
        if (weatherIndex < 0 || weatherIndex >= weatherNames.length) {
            return;
        }
        Object[] params =
        {
            weatherNames[weatherIndex],
            new Double(measure.getRatio())
        };
        runFunctionOnMainThreadWithHighPriority(weatherFunction, params);
    }

    private void sendTrackStatus(MessageTypes.Index index) {
        int statusIndex = index.getIndex();
        // Unknown track status indices are dropped silently.
        if (statusIndex < 0 || statusIndex >= trackStatusNames.length) {
            return;
        }
        runFunctionOnMainThreadWithHighPriority(trackStatusFunction, trackStatusNames[statusIndex]);
    }

    private void sendComment(MessageTypes.Caption caption) {
        runFunctionOnMainThreadWithHighPriority(addCommentFunction, caption.getCaption());
    }

    /**
     * Server feed types map to fieldAvailability rows as follows: 2 becomes 0 (practice), 3
     * becomes 1 (qualifying), 1 becomes 2 (race), and anything else becomes 3 (unknown).
     */
    private void sendFeedType(MessageTypes.Dimensions dimensions) {
        int feedType = dimensions.getHeight();
        int availability = dimensions.getWidth();
        if (2 == feedType) {
            sessionType = 0;
            Object[] params =
            {
                "practice",
                new Double(availability)
            };
            runFunctionOnMainThreadWithHighPriority(feedTypeFunction, params);
        }
        else if (3 == feedType) {
            sessionType = 1;
            Object[] params =
            {
                "qualifying",
                new Double(availability)
            };
            runFunctionOnMainThreadWithHighPriority(feedTypeFunction, params);
        }
        else if (1 == feedType) {
            sessionType = 2;
            Object[] params =
            {
                "race",
                new Double(availability)
            };
            runFunctionOnMainThreadWithHighPriority(feedTypeFunction, params);
        }
        else {
            sessionType = 3;
            Object[] params =
            {
                "unknown",
                new Double(availability)
            };
            runFunctionOnMainThreadWithHighPriority(feedTypeFunction, params);
        }
    }

    public MessageBuffer allocateBuffer(int size) {
        if (snapshotBuffer == null) {
            snapshotBuffer = new MessageBuffer(size);
        }
        return snapshotBuffer;
    }

    private void sendQ107Time(MessageTypes.Description description) {
        Object[] params =
        {
            description.hasDescription() ? description.getDescription() : ""
        };
        runFunctionOnMainThreadWithHighPriority(q107TimeFunction, params);
    }

    private void sendDriverData(MessageTypes.Timing timing) {
        int startIndex = timing.getStartTime();
        int endIndex = timing.getEndTime();

        // The row is chosen by the session type last set in sendFeedType, and endIndex is a
        // 1-based field number. For example, endIndex 10 during a race reads row 2, index 9, which
        // is false, so the update is dropped. The same field is sent during qualifying.
        boolean[] availableFields = fieldAvailability[sessionType];
        // Field numbers outside 1 to the row length are ignored.
        if (endIndex < 1 || endIndex > availableFields.length) {
            return;
        }

        if (availableFields[endIndex - 1]) {
            // The color index selects an RGB value from flagColors. For example, 2 yields
            // 0xFF0000, which is sent as 16711680. A missing or out-of-range index sends null.
            int colorIndex = timing.hasDuration() ? timing.getDuration() : -1;
            Double durationValue = (colorIndex >= 0 && colorIndex < flagColors.length) ? new Double(flagColors[colorIndex]) : null;
            String titleValue = timing.hasTitle() ? timing.getTitle() : null;
            Double priorityValue = timing.hasPriority() ? new Double(timing.getPriority()) : null;
            Double hasDetailsValue = timing.hasFlags() ? new Double(timing.getFlags()) : null;
            Object[] params =
            {
                new Double(startIndex),
                new Double(endIndex),
                durationValue,
                titleValue,
                priorityValue,
                hasDetailsValue,
                null
            };
            runFunctionOnMainThreadWithHighPriority(driverDataFunction, params);
        }
    }

    private void sendDriverPosition(MessageTypes.Coordinates coordinates) {
        Object[] params =
        {
            coordinates.hasX() ? new Double(coordinates.getX()) : null,
            coordinates.hasY() ? new Double(coordinates.getY()) : null,
            coordinates.hasZ() ? new Double(coordinates.getZ()) : null,
            null
        };
        runFunctionOnMainThreadWithHighPriority(driverPositionFunction, params);
    }
}
