/*
 * Copies every rollout assignment in a changed rollouts state into a RolloutAssignmentFactory
 * record. It then hands the whole list to userMetadata in one call and logs a debug line.
 */
package app.diagnostics

import rollouts.RolloutsState
import rollouts.RolloutsStateListener
import metadata.RolloutAssignmentFactory
import metadata.UserMetadata

/**
 *  We need to populate user with Rollout info
 */
class RolloutsStateSubscriber(
    private val userMetadata: UserMetadata,
) : RolloutsStateListener {
    override fun onRolloutsStateChanged(rolloutsState: RolloutsState) {
        // An empty assignment list still reaches updateRolloutsState, as an empty list.
        rolloutsState.getRolloutAssignments()
            .map { rollout ->
                RolloutAssignmentFactory.create(
                    rollout.rolloutId,
                    rollout.parameterKey,
                    rollout.parameterValue,
                    rollout.variantId,
                    rollout.templateVersion,
                )
            }.let { listOfRollouts ->
                userMetadata.updateRolloutsState(listOfRollouts)
            }
        Logger.getLogger().debug("Updated Crashlytics Rollout State")
    }
}
