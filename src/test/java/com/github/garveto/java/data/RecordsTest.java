/*
 * Unit tests of the Job and VirtualFile records, each of which is built from a JsonObject. They
 * check the defaults read from an empty object, dates given either as a {"$numberLong": "..."}
 * wrapper or as a plain number, a full round trip through toJson, and a NullPointerException for
 * null input.
 */
package com.github.garveto.java.data;

import io.jsync.json.JsonObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecordsTest {

    @Test
    public void jobReadsDefaults() {
        // The time is read before construction, so a default creation date taken from the clock
        // must be at or after it.
        long before = System.currentTimeMillis();
        Job job = new Job(new JsonObject());
        assertEquals("queued", job.getStatus());
        assertFalse(job.isService());
        assertTrue(job.getToken().matches("[0-9a-f]{32}"));
        assertTrue(job.getCreated().getTime() >= before);
        assertFalse(new Job(new JsonObject()).getToken().equals(job.getToken()));
    }

    @Test
    public void jobReadsNumberLongDatesAndReadsBackItsJson() {
        JsonObject json = new JsonObject("{\"token\":\"t1\",\"userToken\":\"u1\",\"status\":\"done\",\"service\":true,"
            + "\"serviceName\":\"resize\",\"serviceConfig\":{\"w\":2},\"config\":{\"a\":1},\"results\":{\"ok\":true},"
            + "\"registered\":true,\"created\":{\"$numberLong\":\"1500\"},\"updated\":{\"$numberLong\":\"2500\"}}");
        Job job = new Job(json);
        assertEquals(1500, job.getCreated().getTime());
        assertEquals(2500, job.getUpdated().getTime());

        // The JSON is encoded to text and parsed again, so this round trip also covers how dates
        // and nested objects are written out.
        Job back = new Job(new JsonObject(job.toJson().encode()));
        assertEquals("t1", back.getToken());
        assertEquals("u1", back.getUserToken());
        assertEquals("done", back.getStatus());
        assertTrue(back.isService());
        assertEquals("resize", back.getServiceName());
        // getLong is given a default of 0, so a missing "w" would fail the test as 0 rather than
        // throw.
        assertEquals(2, (long) back.getServiceConfig().getLong("w", 0));
        assertEquals(true, back.getResults().getBoolean("ok", false));
        // The job's config is read back through toJson, since only that path exposes it here.
        assertEquals(1, (long) back.toJson().getObject("config", null).getLong("a", 0));
        assertTrue(back.isRegistered());
        assertEquals(1500, back.getCreated().getTime());
        assertEquals(2500, back.getUpdated().getTime());
    }

    @Test
    public void virtualFileReadsDefaults() {
        VirtualFile file = new VirtualFile(new JsonObject());
        assertEquals("", file.getName());
        // With no fields, name defaults to "", pathAlias to "/" and size to 0.
        assertEquals("/", file.getPathAlias());
        assertEquals(0, file.getSize());
        assertFalse(file.isPublic());
        assertFalse(file.isDirectory());
        assertTrue(file.getToken().matches("[0-9a-f]{32}"));
    }

    @Test
    public void virtualFileReadsNumberLongDatesAndReadsBackItsJson() {
        JsonObject json = new JsonObject("{\"token\":\"t2\",\"name\":\"a.txt\",\"userToken\":\"u2\",\"size\":42,"
            + "\"type\":\"text/plain\",\"pathAlias\":\"/docs\",\"isPublic\":true,\"isDirectory\":true,"
            + "\"created\":{\"$numberLong\":\"1500\"},\"updated\":3000}");
        VirtualFile file = new VirtualFile(json);
        assertEquals(1500, file.getCreated().getTime());
        assertEquals(3000, file.getUpdated().getTime());

        // Unlike the Job test, toJson is passed straight back without being encoded to text.
        VirtualFile back = new VirtualFile(file.toJson());
        assertEquals("t2", back.getToken());
        assertEquals("a.txt", back.getName());
        assertEquals("u2", back.getUserToken());
        assertEquals(42, back.getSize());
        assertEquals("text/plain", back.getType());
        assertEquals("/docs", back.getPathAlias());
        assertTrue(back.isPublic());
        assertTrue(back.isDirectory());
        assertEquals(1500, back.getCreated().getTime());
        assertEquals(3000, back.getUpdated().getTime());
    }

    @Test(expected = NullPointerException.class)
    public void jobRejectsNull() {
        // A null JsonObject must throw a NullPointerException rather than produce a record full of
        // defaults.
        new Job(null);
    }

    @Test(expected = NullPointerException.class)
    public void virtualFileRejectsNull() {
        new VirtualFile(null);
    }
}
