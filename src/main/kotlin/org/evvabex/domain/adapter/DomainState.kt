package org.evvabex.domain.adapter

/**
 * Permet de définir un "état" que les points d'entrés pourront utiliser pour
 * déclarer comme une dépendance le le fait que le domaine a fini de démarrer.
 */
class DomainState()
