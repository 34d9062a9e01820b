package net.minecraft;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for Minecraft 1.20.1's game client (class_310). It keeps the game directory, the
 * keyboard (clipboard), the open screen and a queue of work for the client thread; run is the
 * client thread of the text host: it prints the open screen whenever what it draws changes and
 * presses the buttons whose labels are typed.
 */
public class class_310 {
    private static volatile class_310 instance;

    public final File field_1697;
    public final class_309 field_1774 = new class_309();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_327 renderer = new class_327();
    private class_437 screen;
    private volatile boolean running = true;

    public class_310(File gameDir) {
        this.field_1697 = gameDir;
        instance = this;
    }

    /** The client, or null until the host has made it. */
    public static class_310 method_1551() {
        return instance;
    }

    /** Opens a screen, or closes the open one when given null. */
    public void method_1507(class_437 screen) {
        this.screen = screen;
        if (screen != null) screen.open(400, 240, renderer);
    }

    /** Stops the game. */
    public void method_1592() {
        running = false;
    }

    /** Queues work for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * Runs the client thread until the game is stopped, or until the input has ended and no typed
     * line and no queued work is left. Each typed line is the label of a button to press; it waits
     * until an active button with that label is on the screen.
     */
    public void run(BufferedReader input, PrintStream out) {
        Queue<String> typed = new ConcurrentLinkedQueue<>();
        boolean[] inputEnded = {false};
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = input.readLine()) != null; ) {
                    if (!line.isBlank()) typed.add(line.trim());
                }
            } catch (IOException e) {
                out.println("[host] input failed: " + e.getMessage());
            }
            synchronized (inputEnded) {
                inputEnded[0] = true;
            }
        }, "host-input");
        reader.setDaemon(true);
        reader.start();

        String none = "---- no screen ----\n";
        String pending = null;
        String shown = none;
        class_437 shownScreen = null;
        while (running) {
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            if (!running) break;
            class_332 context = new class_332();
            if (screen != null) screen.method_25394(context, 0, 0, 0f);
            String frame = screen == null ? none : "---- screen ----\n" + context.toText();
            if (screen != shownScreen || !frame.equals(shown)) {
                out.print(frame);
                shown = frame;
                shownScreen = screen;
            }
            if (pending == null) pending = typed.poll();
            if (pending != null) {
                class_4185 button = null;
                for (class_4185 b : context.buttons) {
                    if (b.field_22763 && b.getMessage().equals(pending)) button = b;
                }
                if (button != null) {
                    out.println("> " + pending);
                    pending = null;
                    button.press();
                    continue;
                }
            } else {
                synchronized (inputEnded) {
                    if (inputEnded[0] && typed.isEmpty() && tasks.isEmpty()) break;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        out.println(running ? "---- input ended, game closed ----" : "---- game stopped ----");
        out.flush();
    }
}
