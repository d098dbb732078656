package de.braretix.people.business.event

import org.springframework.context.ApplicationEvent

/**
 * Asks for every user group to be published to Kafka.
 */
class InternalPublishAllUsergroupsEvent(source: Any) : ApplicationEvent(source)
