/*
 * Marker interface for identifier types; it adds nothing beyond Serializable.
 */
package org.evvabex.domain.entities

import java.io.Serializable

interface EntityId : Serializable
