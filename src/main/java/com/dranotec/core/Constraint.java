package com.dranotec.core;

/**
 * A constraint entity applies a rule to two objects or an object and point
 * that keeps them at a pre-defined separation distance (with force-based
 * variation).
 */
public final class Constraint extends Entity2 {
    private boolean active;
    private AnchorType anchorType;
    private PullMode pushPullMode;
    private Side motionSide;
    private Side correctionSide;
    private Entity first;
    private Entity second;
    private Point anchorPoint;
    public float restLength;
    private float stiffness;
    public float moveFactor;
    public float correctionFactor;

    /**
     * A constraint entity applies a rule to two objects or an object and point
     * that keeps them at a pre-defined separation distance (with force-based
     * variation).
     *
     * @param name  name to give the constraint.
     * @param type  what kind of constraint behavior to use.
     * @param move  which side can be moved by the constraint.
     * @param correct  which side can have velocity corrected by the
     *                 constraint.
     * @param a  object to constrain the position of.
     * @param b  point to constrain the object around.
     */
    public Constraint(String name, PullMode type, Side move, Side correct,
                      Entity a, Point b) {
        super(name);
        this.active = true;
        this.anchorType = AnchorType.POINT;
        this.pushPullMode = type;
        this.motionSide = move;
        this.correctionSide = correct;
        this.first = a;
        this.anchorPoint = b;
        if (a != null) {
            // A point anchor uses the entity's whole size as the rest length, so an entity of size
            // 20 rests 20 units from the point. A null entity leaves the rest length at 0.
            this.restLength = a.getSize();
        }
        this.stiffness = 1.0f;
        this.moveFactor = 1.0f;
        this.correctionFactor = 1.0f;
    }

    /**
     * A constraint entity applies a rule to two objects or an object and point
     * that keeps them at a pre-defined separation distance (with force-based
     * variation).
     *
     * @param name  name to give the constraint.
     * @param type  what kind of constraint behavior to use.
     * @param move  which side can be moved by the constraint.
     * @param correct  which side can have velocity corrected by the
     *                 constraint.
     * @param a  one object to constrain the position of.
     * @param b  the other object to constrain the first one around.
     */
    public Constraint(String name, PullMode type, Side move, Side correct,
                      Entity a, Entity b) {
        super(name);
        this.active = true;
        this.anchorType = AnchorType.OBJECT;
        this.pushPullMode = type;
        this.motionSide = move;
        this.correctionSide = correct;
        this.first = a;
        this.second = b;
        if (a != null && b != null) {
            // An object anchor uses the sum of half sizes, so sizes 10 and 30 give 5 + 15 = 20
            // units between the two positions. If either entity is null, the rest length stays at
            // 0.
            this.restLength = a.getSize() / 2 + b.getSize() / 2;
        }
        this.stiffness = 1.0f;
        this.moveFactor = 1.0f;
        this.correctionFactor = 1.0f;
    }

    /**
     * A sort of hybrid of a constraint and a collision separation routine. In
     * cases where a physical rigid body cannot be defined but the object is
     * desired to be kept at a distance from and object or point (say, to keep
     * an AI unit safe or to govern a formation) this routine runs the same
     * (unweighted) routine when detecting for the nearest contact to separate
     * from.
     *
     * @param t  anchor type to define if it is an object or a given point.
     * @param a  the object to separate from another object or an anchor point.
     * @param b  an anchor object to separate from.
     * @param p  an anchor point to separate from.
     * @param s  push/pull/exact setting.
     * @param m  which side to move (a/b/both).
     * @param c  which side to correct (a/b/both).
     * @param f  stiffness for the separation (not used).
     * @param r  resting separation for the objects (not used, a fixed
     *           separation is used instead).
     */
    public static void separate(AnchorType t, Entity a, Entity b, Point p,
                                PullMode s, Side m, Side c, float f, float r) {
        // a is required
        if (a == null) {
            return;
        }
        // only point anchors are handled
        if (t == AnchorType.OBJECT) {
            // Object anchors return here, so only a point anchor reaches the code below, and p
            // must then be non-null. The OBJECT branches below are therefore never taken.
            return;
        }
        // calculate distance between the two objects/point
        float distance;
        if (t == AnchorType.OBJECT) {
            distance = Geometry.distance(
                    a.camera.getX(), a.camera.getY(),
                    b.camera.getX(), b.camera.getY()
            );
        } else {
            distance = Geometry.distance(
                    a.camera.getX(), a.camera.getY(), p.x(), p.y()
            );
        }
        // prevent divide by 0
        if (distance == 0.0f) {
            // When the positions coincide, a distance of 1 keeps the division finite. dx and dy
            // are then both 0, so mx and my are 0 and nothing moves.
            distance = 1.0f;
        }
        // fixed resting separation
        float rest = 39.333332f;
        // determine if separation is required
        boolean listenToConstraint = false;
        float moveFactor = 0.0f;
        // push mode pushes objects apart if they are too close
        if (s == PullMode.PUSH) {
            // The fixed rest distance above is used in place of r, and f is never read. PUSH acts
            // only inside that distance and PULL only outside it. Any other mode leaves
            // listenToConstraint false.
            listenToConstraint = distance < rest;
            moveFactor = 1.0f;
        // pull mode pulls objects together if they are too far apart
        } else if (s == PullMode.PULL) {
            listenToConstraint = distance > rest;
            moveFactor = 1.0f;
        // exact mode always separates objects
        } else if (s == PullMode.EXACT) {
            listenToConstraint = true;
            moveFactor = 1.0f;
        }
        // calculate separation
        if (listenToConstraint) {
            // exact distance between the two objects/point
            float dx, dy;
            // dx points from the anchor to a. The difference factor is negative when too close and
            // positive when too far. Moving a by -mx on both axes lands it exactly at the rest
            // distance from the anchor.
            if (t == AnchorType.OBJECT) {
                dx = a.camera.getX()-b.camera.getX();
                dy = a.camera.getY()-b.camera.getY();
            } else {
                dx = a.camera.getX()-p.x();
                dy = a.camera.getY()-p.y();
            }
            // the direction vector between the two objects/point
            // and the difference between current distance and resting distance
            float difference = (distance-rest)/distance;
            // the impulse or amount of change in the direction
            float mx = (dx*difference) * moveFactor;
            float my = (dy*difference) * moveFactor;

            // correct the velocities of the connected objects when a
            // correction side is given
            if (c == Side.FIRST || c == Side.BOTH) {
                // A correction side of FIRST or BOTH replaces positional movement entirely, and m
                // is then ignored. A c of SECOND or NONE falls through to moving by m. Velocity
                // changes use a tenth of the positional correction, so mx = -10 adds +1 to a's x
                // velocity.
                final float vScale = 0.1f;
                // Each axis is skipped when its correction rounds to 0, such as 0.4 or -0.4, so
                // sub-unit corrections are ignored.
                if (Math.abs(Math.round(mx)) != 0) {
                    if (c == Side.BOTH) {
                        a.camera.velocity.add(-vScale*mx, 0);
                        b.camera.velocity.add(vScale*mx, 0);
                    } else {
                        a.camera.velocity.add(-vScale*mx, 0);
                    }
                }
                if (Math.abs(Math.round(my)) != 0) {
                    if (c == Side.BOTH) {
                        a.camera.velocity.add(0, -vScale*my);
                        b.camera.velocity.add(0, vScale*my);
                    } else {
                        a.camera.velocity.add(0, -vScale*my);
                    }
                }
            } else {
                // otherwise move entities to new positions that will
                // properly separate them
                if (Math.abs(Math.round(mx)) != 0) {
                    // b is read for BOTH and SECOND, so it must be non-null for those sides even
                    // under a point anchor. BOTH splits the move, with each side taking half in
                    // opposite directions.
                    if (m == Side.BOTH) {
                        a.camera.translate(-mx/2, 0, 0);
                        b.camera.translate(mx/2, 0, 0);
                    } else if (m == Side.FIRST) {
                        a.camera.translate(-mx, 0, 0);
                    } else if (m == Side.SECOND) {
                        b.camera.translate(mx, 0, 0);
                    }
                }
                if (Math.abs(Math.round(my)) != 0) {
                    if (m == Side.BOTH) {
                        a.camera.translate(0, -my/2, 0);
                        b.camera.translate(0, my/2, 0);
                    } else if (m == Side.FIRST) {
                        a.camera.translate(0, -my, 0);
                    } else if (m == Side.SECOND) {
                        b.camera.translate(0, my, 0);
                    }
                }
            }
        }
    }

    /**
     * Update the constraint to ensure the separation distance is maintained
     * properly or exactly.
     *
     * @param d  time to update the constraint by.
     */
    @Override
    public final void update(final float d) {
        // do nothing when not applicable
        if (!this.active) {
            // Every early return also skips super.update, so the parent update does not run for an
            // inactive or incomplete constraint.
            return;
        }
        // do nothing if the first object is missing
        if (this.first == null) {
            return;
        }
        // if for some reason no second object given but it expects to
        // constrain an object, then do nothing
        if (this.anchorType == AnchorType.OBJECT && this.second == null) {
            // An object anchor needs both entities. A point anchor reads anchorPoint instead,
            // which only the point constructor sets.
            return;
        }
        // calculate distance between the two objects/point
        float distance;
        if (this.anchorType == AnchorType.OBJECT) {
            distance = Geometry.distance(
                    this.first.camera.getX(), this.first.camera.getY(),
                    this.second.camera.getX(), this.second.camera.getY()
            );
        } else {
            distance = Geometry.distance(
                    this.first.camera.getX(), this.first.camera.getY(),
                    this.anchorPoint.x(), this.anchorPoint.y()
            );
        }
        // prevent divide by 0
        if (distance == 0.0f) {
            distance = 1.0f;
        }
        // determine if the constraint should be applied
        boolean listenToConstraint = false;
        // PUSH only enforces a minimum separation and PULL a maximum, while EXACT corrects in both
        // directions. Any other mode leaves listenToConstraint false, so nothing is changed.
        float moveFactor = 0.0f;
        // push mode only constrains if too short of a distance
        if (this.pushPullMode == PullMode.PUSH) {
            listenToConstraint = distance < this.restLength;
            moveFactor = 1.0f;
        // pull mode only constrains if too great of a distance
        } else if (this.pushPullMode == PullMode.PULL) {
            listenToConstraint = distance > this.restLength;
            moveFactor = 1.0f;
        // exact mode requires constraint to always be applied
        } else if (this.pushPullMode == PullMode.EXACT) {
            listenToConstraint = true;
            moveFactor = 1.0f;
        }
        // calculate constraint
        if (listenToConstraint) {
            // exact distance between the two objects/point
            float dx, dy;
            // Example: with rest 20 and distance 10, difference = (10 - 20) / 10 = -1. With
            // stiffness 1, mx is then -dx, and moving the first side by -mx doubles its offset to
            // exactly 20. A stiffness of 0.5 closes half the gap instead.
            if (this.anchorType == AnchorType.OBJECT) {
                dx = this.first.camera.getX()-this.second.camera.getX();
                dy = this.first.camera.getY()-this.second.camera.getY();
            } else {
                dx = this.first.camera.getX()-this.anchorPoint.x();
                dy = this.first.camera.getY()-this.anchorPoint.y();
            }
            // the direction vector between the two objects/point
            // and the difference between current distance and resting distance
            float difference = (distance-this.restLength)/distance;
            // the impulse or amount of change in the direction
            float mx = (dx*this.stiffness*difference) * moveFactor;
            float my = (dy*this.stiffness*difference) * moveFactor;
            // apply correction factor of constraint
            if (this.correctionSide != Side.NONE) {
                // Velocities are overwritten rather than added to. The first side gets -mx, -my
                // and the second +mx, +my, scaled by correctionFactor, so both move along the line
                // between them in opposite directions.
                float correction = this.correctionFactor;
                if (this.correctionSide == Side.BOTH) {
                    correction /= 2;
                }
                if (this.correctionSide == Side.FIRST
                        || this.correctionSide == Side.BOTH) {
                    Geometry.applyImpulse(new Direction(-mx, -my),
                                          new Direction(
                                                  this.first.camera.velocity.x(),
                                                  this.first.camera.velocity.y()
                                          ));
                    this.first.camera.velocity.set(
                            -correction*mx, -correction*my
                    );
                }
                if (this.correctionSide == Side.SECOND
                        || this.correctionSide == Side.BOTH) {
                    Geometry.applyImpulse(new Direction(mx, my),
                                          new Direction(
                                                  this.second.camera.velocity.x(),
                                                  this.second.camera.velocity.y()
                                          ));
                    this.second.camera.velocity.set(
                            correction*mx, correction*my
                    );
                }
            }
            // apply movement side of constraint
            if (this.motionSide != Side.NONE) {
                float move = this.moveFactor;
                if (this.motionSide == Side.BOTH) {
                    move /= 2;
                }
                if (this.motionSide == Side.FIRST
                        || this.motionSide == Side.BOTH) {
                    // The first entity moves by -m and the second by +m, because dx and dy point
                    // from the second position toward the first.
                    this.first.camera.translate(
                            -move*mx, -move*my, 0
                    );
                }
                if (this.motionSide == Side.SECOND
                        || this.motionSide == Side.BOTH) {
                    this.second.camera.translate(
                            move*mx, move*my, 0
                    );
                }
            }
        }
        // be sure to run the parent update
        super.update(d);
    }
}
