/*
 * Stand-in for Entity Model Features' EMFEntityRenderState (EMF is not served by any registry
 * here): what EMF knows of the entity pass it is animating.
 */
package traben.entity_model_features.models.animation.state;

public record EMFEntityRenderState(boolean isFirstPersonHand) {
}
