package com.dranotec.core;

/**
 * Links an entity's rotation and scale to those of its parent, and clears the cached world
 * values of the entity and its children when one of them changes.
 */
public final class Transform {
    public final Entity entity;

    /** The parent's rotation and scale, or null at the root. */
    public Rotation rotation;
    public Scale scale;

    /** A rotation with useAngularVelocity set turns to face the motion while this is set. */
    public Object target;

    public Transform(Entity entity) {
        this.entity = entity;
        target = entity;
    }

    /**
     * Takes the rotation and scale of the new parent (null detaches).
     */
    public void attachTo(Entity parent) {
        rotation = parent == null ? null : parent.rotation;
        scale = parent == null ? null : parent.scale;
        markDirty(TransformField.ROTATION);
        markDirty(TransformField.SCALE);
    }

    public void markDirty(TransformField field) {
        if (field == TransformField.ROTATION && entity.rotation != null) {
            entity.rotation.resetCache();
        } else if (field == TransformField.SCALE && entity.scale != null) {
            entity.scale.resetCache();
        }
        entity.boundsDirty = true;
        for (int i = 0; i < entity.children.size(); i++) {
            ((Entity)entity.children.get(i)).markTransformDirty(field);
        }
    }
}
