// Stand-in for the host's event publishing service.
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);
}
