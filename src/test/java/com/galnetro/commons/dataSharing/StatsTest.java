/*
 * Checks the stat clients. They read recorded stats from Library/dataPoint under the app's local
 * folder and join them into JSON for upload, up to a limit. A later onJSONUploaded call with the
 * same count deletes the uploaded files. Exercise and usage stats come out as one array in
 * file-name order. Tool and content stats come out as one object keyed by endpoint folder.
 * ToolStatProvider also fills in server IDs from the synced package list before a stat may be
 * sent.
 */
package com.galnetro.commons.dataSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnetro.AgendaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.HashMap;

public class StatsTest extends AgendaHost {
    private static final String PACKAGE = "com.galnetro.agenda";

    private String stats(String folder) {
        return local("Library/dataPoint/" + folder);
    }

    @Test
    public void exerciseStatsAreReadInOrderUpToTheLimitThenDeleted() throws Exception {
        // A .json file that is not valid JSON is dropped while reading, and a file with another
        // extension is skipped altogether.
        write(stats("exercise/0.json"), "not json");
        write(stats("exercise/00.txt"), "notes");
        for (int i = 1; i <= 3; i++) {
            // Only the first stat carries resident_id, so the other one must come out without the
            // field.
            write(stats("exercise/" + i + ".json"), "{\"unix_time\":\"100" + i + "\",\"duration\":30,\"app_package\":\"" + PACKAGE
                    + "\",\"is_carer\":true,\"success_rate\":0.5,\"level\":2,\"exercise_id\":\"e" + i + "\"" + (i == 1 ? ",\"resident_id\":4}" : "}"));
        }
        // With limit 2, e1 and e2 are returned in file order and e3 waits.
        JSONArray uploaded = new JSONArray(AppStatClient.getJSONStringToUpload(PACKAGE, 2));
        assertEquals(2, uploaded.length());
        assertEquals("e1", uploaded.getJSONObject(0).getString("exercise_id"));
        assertEquals(4, uploaded.getJSONObject(0).getInt("resident_id"));
        assertTrue(uploaded.getJSONObject(0).getBoolean("is_carer"));
        assertFalse(uploaded.getJSONObject(1).has("resident_id"));
        // The unreadable 0.json is deleted during the read rather than kept for later.
        assertFalse(new File(stats("exercise/0.json")).exists());

        // Deleting with the same count removes exactly the two uploaded files, leaving 3.json.
        AppStatClient.onJSONUploaded(PACKAGE, 2);
        assertFalse(new File(stats("exercise/1.json")).exists());
        assertFalse(new File(stats("exercise/2.json")).exists());
        assertTrue(new File(stats("exercise/3.json")).exists());
        // Skipped by the query, so not deleted either.
        assertTrue(new File(stats("exercise/00.txt")).exists());
    }

    @Test
    public void sessionStatsAreReadThenDeleted() throws Exception {
        write(stats("usage/0.txt"), "notes");
        for (int i = 1; i <= 2; i++) {
            write(stats("usage/" + i + ".json"), "{\"unix_time\":\"100" + i + "\",\"duration\":30,\"app_package\":\"" + PACKAGE + "\",\"app_name\":\"Agenda\",\"is_carer\":false}");
        }
        // With limit 1, 1.json is taken; 0.txt is not a .json file, so it is not counted.
        JSONArray uploaded = new JSONArray(UsageStatClient.getJSONStringToUpload(PACKAGE, 1));
        assertEquals(1, uploaded.length());
        assertEquals("1001", uploaded.getJSONObject(0).getString("unix_time"));
        assertFalse(uploaded.getJSONObject(0).has("resident_id"));
        UsageStatClient.onJSONUploaded(PACKAGE, 1);
        assertFalse(new File(stats("usage/1.json")).exists());
        assertTrue(new File(stats("usage/2.json")).exists());
        assertTrue(new File(stats("usage/0.txt")).exists());
    }

    @Test
    public void toolAndContentStatsAreGroupedByEndpoint() throws Exception {
        write(stats("tool/quiz_stat/a.json"), "{\"score\":1}");
        write(stats("tool/sequence_stat/b.json"), "{\"score\":2}");
        write(stats("ContentForStats/sequence_stat/ToAdd/c.json"), "{\"content\":3}");

        // Tool stats are grouped by subfolder name, one array per endpoint.
        JSONObject tools = new JSONObject(ToolStatClient.getJSONStringToUpload(PACKAGE, 10, ToolStatProvider.TOOL_TYPE));
        assertEquals(1, tools.getJSONArray("quiz_stat").getJSONObject(0).getInt("score"));
        assertEquals(2, tools.getJSONArray("sequence_stat").getJSONObject(0).getInt("score"));
        // The content-add type reads ContentForStats/<endpoint>/ToAdd instead of the tool folder.
        JSONObject added = new JSONObject(ToolStatClient.getJSONStringToUpload(PACKAGE, 10, ToolStatProvider.CONTENT_ADD_TYPE));
        assertEquals(3, added.getJSONArray("sequence_stat").getJSONObject(0).getInt("content"));

        // Deleting tool stats leaves the content folder untouched.
        ToolStatClient.onJSONUploaded(PACKAGE, 2, ToolStatProvider.TOOL_TYPE);
        assertFalse(new File(stats("tool/quiz_stat/a.json")).exists());
        assertFalse(new File(stats("tool/sequence_stat/b.json")).exists());
        assertTrue(new File(stats("ContentForStats/sequence_stat/ToAdd/c.json")).exists());

        // The limit counts over all endpoints: one stat uploaded, one deleted.
        write(stats("tool/quiz_stat/d.json"), "{\"score\":4}");
        write(stats("tool/sequence_stat/e.json"), "{\"score\":5}");
        // With limit 1, only quiz_stat is read, so sequence_stat is absent from the object.
        assertEquals("{\"quiz_stat\":[{\"score\":4}]}", ToolStatClient.getJSONStringToUpload(PACKAGE, 1, ToolStatProvider.TOOL_TYPE));
        ToolStatClient.onJSONUploaded(PACKAGE, 1, ToolStatProvider.TOOL_TYPE);
        assertFalse(new File(stats("tool/quiz_stat/d.json")).exists());
        assertTrue(new File(stats("tool/sequence_stat/e.json")).exists());
    }

    @Test
    public void serverIdsAreFilledOrTheStatWaits() throws Exception {
        ToolStatProvider provider = Robolectric.buildContentProvider(ToolStatProvider.class).create(PACKAGE + ".commons.tool_stat").get();
        // The second entry has no server id, so only 5 to 50 enters the map.
        write(local("Library/" + PACKAGE + "/syncrow-packages.json"), "[{\"id\":50,\"device_content_id\":5},{\"device_content_id\":6}]");
        HashMap<Integer, Integer> packageIds = provider.collectServerIDs("syncrow-packages.json");
        assertEquals(1, packageIds.size());
        HashMap<Integer, Integer> groupIds = new HashMap<>();
        groupIds.put(8, 80);

        // created is compared in seconds.
        long now = System.currentTimeMillis() / 1000;
        JSONObject stat = new JSONObject("{\"created\":" + now + ",\"package\":{\"device_content_id\":5},\"group\":{\"device_content_id\":8,\"items\":[{\"package\":{\"device_content_id\":5}}]}}");
        // IDs are filled into the package, the group and the package of each group item.
        assertTrue(provider.fillStatServerIds(stat, packageIds, groupIds));
        assertEquals(50, stat.getJSONObject("package").getInt("id"));
        assertEquals(80, stat.getJSONObject("group").getInt("id"));
        assertEquals(50, stat.getJSONObject("group").getJSONArray("items").getJSONObject(0).getJSONObject("package").getInt("id"));

        // A recent stat waits for its server ID; one older than the delay goes without it.
        assertFalse(provider.fillStatServerIds(new JSONObject("{\"created\":" + now + ",\"package\":{\"device_content_id\":7}}"), packageIds, groupIds));
        // created 1000000 lies far in the past, so the stat is let through without its server ID.
        assertTrue(provider.fillStatServerIds(new JSONObject("{\"created\":1000000,\"package\":{\"device_content_id\":7}}"), packageIds, groupIds));
    }
}
