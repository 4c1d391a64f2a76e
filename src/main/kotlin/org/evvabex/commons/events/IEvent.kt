package org.evvabex.commons.events

/**
 * Marks the events that the domain publishes.
 */
interface IEvent
