// Stand-in for the engine's FileUtility (com.fennex.modules, outside code that no registry
// serves): the app's folders, and files read and written under an exclusive lock that holds
// against other threads (owner and count) and other processes (a FileLock on the file itself).
package com.fennex.modules;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class FileUtility {
    private static final long LOCK_TIMEOUT_MS = 5000;
    private static String localPath;
    private static final Map<String, HeldLock> locks = new HashMap<>();

    private static class HeldLock {
        Thread owner;
        int count;
        FileChannel channel;
        FileLock lock;
    }

    public static void setLocalPath(Context context) {
        localPath = getLocalPath(context);
    }

    public static String getLocalPath() {
        return localPath;
    }

    public static String getLocalPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getPublicPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Waits up to LOCK_TIMEOUT_MS for another thread's lock; the same thread may lock again.
     * Creates the file and its folders. False when the lock cannot be had.
     */
    public static synchronized boolean lockFile(String path) {
        path = new File(path).getPath();
        long end = System.currentTimeMillis() + LOCK_TIMEOUT_MS;
        HeldLock held;
        while ((held = locks.get(path)) != null && held.owner != Thread.currentThread()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            try {
                FileUtility.class.wait(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (held != null) {
            held.count++;
            return true;
        }
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            held = new HeldLock();
            held.channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            try {
                held.lock = held.channel.tryLock();
            } catch (OverlappingFileLockException e) {
                held.lock = null;
            }
            if (held.lock == null) {
                held.channel.close();
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        held.owner = Thread.currentThread();
        held.count = 1;
        locks.put(path, held);
        return true;
    }

    /** Does nothing when this thread does not hold the lock. */
    public static synchronized void unlockFile(String path) {
        path = new File(path).getPath();
        HeldLock held = locks.get(path);
        if (held == null || held.owner != Thread.currentThread() || --held.count > 0) return;
        locks.remove(path);
        try {
            held.lock.release();
            held.channel.close();
        } catch (IOException ignored) { }
        FileUtility.class.notifyAll();
    }

    /** The text of the file, or null when it does not exist or cannot be read. */
    public static String getLockedFileContents(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeLockedFile(String path, String contents) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }
}
