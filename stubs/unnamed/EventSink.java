// Stand-in for the UI host's event-stream listener (not in this project): the host implements it.
package unnamed;

public interface EventSink {
    void success(Object event);
}
