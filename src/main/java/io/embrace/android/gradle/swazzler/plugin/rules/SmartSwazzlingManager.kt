package io.embrace.android.gradle.swazzler.plugin.rules

import java.util.concurrent.ConcurrentHashMap

/**
 * Collects which classes swazzling changed and by which directives, and saves them as swazzling rules.
 */
class SmartSwazzlingManager(private val storage: SwazzlerRulesFileStorage) {

    /**
     * Class name -> directive names; concurrent sets let parallel transforms add to the same class
     * without locking.
     */
    private val rules = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * Records that [className] was changed by [directive]; safe to call from parallel transforms.
     */
    fun addRule(className: String, directive: String) {
        rules.computeIfAbsent(className) { ConcurrentHashMap.newKeySet() }.add(directive)
    }

    fun saveSwazzlingRules() {
        storage.save(rules)
    }
}
