/*
 * Empty IEvent type; it carries no data, only its class.
 */
package org.evvabex.domain.events

import org.evvabex.commons.events.IEvent

class DomainBootstrapEvent : IEvent
