/*
 * Carries a request to add interest ops to a session's socket, with a lock-free free list. Callers
 * take a command from Pool, fill it and hand it to the loop, and Handler returns it to the list.
 */
package unnamed;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Tells the NIO loop to add interest ops (1 read, 4 write, 8 connect) to a session's connection.
 * Commands are pooled: the loop hands each back once it has read it.
 */
public class Command {

    public HostCache session;
    public int events;

    public static class Pool {

        /**
         * Unbounded: every handled command is kept, never trimmed.
         */
        static final Queue<Command> FREE = new ConcurrentLinkedQueue<>();

        public static Command obtain() {
            Command command = FREE.poll();
            // An empty list yields a new command, so obtain never fails.
            return command != null ? command : new Command();
        }
    }

    public static class Handler {

        /** The loop is done with the command: it goes back to the pool. */
        public static void handle(Command command) {
            // Clearing before pooling keeps a pooled command from holding the session alive or
            // passing stale ops to its next user.
            command.session = null;
            command.events = 0;
            Pool.FREE.offer(command);
        }
    }
}
