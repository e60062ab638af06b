/*
 * A named, persisted group of levels with a category and a lock flag. Adding or inserting a level
 * gives it an order value, then re-sorts the list and recomputes lock states so that each level
 * opens only after the one before it is finished. The weakest medal among unlocked levels becomes
 * the set's status. save writes the category, each level and then the inherited entity data under
 * fixed keys, and loadLevelSet reads those same keys back.
 */
package com.dranotec.star_reaction;

import com.dranotec.core.DataReader;
import com.dranotec.core.DataWriter;
import com.dranotec.core.Entity2;
import com.dranotec.core.ErrorReport;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class LevelSet extends Entity2 {

    /**
     * Raw list of Level objects, re-sorted by updateStatuses after each add or insert but not
     * after removals.
     */
    private ArrayList levels; // of Level
    public boolean locked; // if true, this set is locked
    public Category category;

    public LevelSet(final String name) {
        super(name);
        this.levels = new ArrayList();
        this.locked = false;
    }

    /**
     * Compares by ordinal, so any status declared at or before INCOMPLETE counts as unfinished; an
     * empty set reports complete.
     */
    public final boolean isComplete() {
        for (Iterator iterator = this.levels.iterator(); iterator.hasNext();) {
            if (((Level) iterator.next()).status.ordinal() <= CompletionStatus.INCOMPLETE
                    .ordinal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts at GOLD and drops to the lowest-ordinal status of any level that is not LOCKED; for
     * example, levels GOLD, BRONZE and LOCKED give the lower of GOLD and BRONZE. An empty set
     * reports INCOMPLETE.
     */
    public final CompletionStatus getStatus() {
        if (this.locked) {
            return CompletionStatus.LOCKED;
        }
        CompletionStatus status;
        if (this.levels.size() > 0) {
            status = CompletionStatus.GOLD;
            for (Iterator iterator = this.levels.iterator(); iterator.hasNext();) {
                final Level level;
                if ((level = (Level) iterator.next()).status.ordinal() < status.ordinal()
                        && level.status != CompletionStatus.LOCKED) {
                    status = level.status;
                }
            }
        } else {
            status = CompletionStatus.INCOMPLETE;
        }
        return status;
    }

    public final Level getLevel(final int n) {
        // Out-of-range indexes return null instead of throwing.
        if (n < 0 || n >= this.levels.size()) {
            return null;
        }
        return (Level) this.levels.get(n);
    }

    public final int indexOfLevel(final Level el) {
        return this.levels.indexOf(el);
    }

    public final void insertLevel(final int n, final Level el) {
        // The order is set to n, but updateStatuses re-sorts afterwards, so the final position
        // follows Level's ordering rather than n alone.
        el.setOrder((float) n);
        this.levels.add(n, el);
        this.updateStatuses();
    }

    /**
     * Neither removal re-sorts or re-locks; call updateStatuses afterwards if lock states must
     * follow.
     */
    private void removeLevelAt(final int n) {
        this.levels.remove(n);
    }

    public final void removeLevel(final Level el) {
        this.levels.remove(el);
    }

    public final void addLevel(final Level el) {
        // The order is the count before adding, so the third level added gets 2.0.
        el.setOrder((float) this.levels.size());
        this.levels.add(el);
        this.updateStatuses();
    }

    // sorts the levels and determines which ones should be locked
    public final void updateStatuses() {
        Collections.sort(this.levels);
        // A locked set forces every level to LOCKED. Otherwise the first level is unlocked, and
        // each later level that is LOCKED or INCOMPLETE becomes LOCKED if its predecessor is
        // INCOMPLETE or LOCKED, and INCOMPLETE if not; levels holding medals are left as they are.
        // Example: [GOLD, INCOMPLETE, LOCKED] stays the same, and once the second level earns
        // BRONZE, the third becomes INCOMPLETE.
        for (int i = 0; i < this.levels.size(); ++i) {
            if (this.locked) {
                ((Level) this.levels.get(i)).status = CompletionStatus.LOCKED;
            } else {
                if (i == 0 && ((Level) this.levels.get(i)).status == CompletionStatus.LOCKED) {
                    ((Level) this.levels.get(i)).status = CompletionStatus.INCOMPLETE;
                }
                if (i > 0 && (((Level) this.levels.get(i)).status == CompletionStatus.LOCKED || ((Level) this.levels
                        .get(i)).status == CompletionStatus.INCOMPLETE)) {
                    if (((Level) this.levels.get(i - 1)).status == CompletionStatus.INCOMPLETE
                            || ((Level) this.levels.get(i - 1)).status == CompletionStatus.LOCKED) {
                        ((Level) this.levels.get(i)).status = CompletionStatus.LOCKED;
                    } else {
                        ((Level) this.levels.get(i)).status = CompletionStatus.INCOMPLETE;
                    }
                }
            }
        }
    }

    public final int getLevelCount() {
        return this.levels.size();
    }

    private static Entity2 readLevelSet(final String file) {
        return loadLevelSet(file);
    }

    @Override
    public final void save(final DataWriter dw) {
        dw.begin("LevelSet");
        dw.write("category", this.category.toString());
        for (Iterator iterator = this.levels.iterator(); iterator.hasNext();) {
            dw.writeKey("level");
            ((Level) iterator.next()).save(dw);
        }
        dw.writeKey("base");
        super.save(dw);
        dw.end();
    }

    /**
     * A wrong data type only posts an error event, and parsing carries on. Unknown keys are
     * skipped, Category.valueOf throws on an unknown name, and each level goes through addLevel,
     * so its order comes from its position in the file and statuses are recomputed after every
     * level.
     */
    public static LevelSet loadLevelSet(final String file) {
        DataReader dr;
        if (!(dr = new DataReader(file)).getType().equals("<LevelSet>")) {
            final ErrorReport report;
            (report = ErrorReport.fromKey("data_cast_fail")).addDetail(dr.getType() + " =/= " + "<LevelSet>");
            Event.post(null, EventType.ERROR, "data_cast_fail", report);
        }
        final LevelSet set = new LevelSet("levelset");
        String s;
        while (dr.hasNext()) {
            if ((s = dr.next()).equals("category")) {
                set.category = Category.valueOf(dr.next());
            } else if (s.equals("level")) {
                set.addLevel(Level.load(dr.next()));
            } else if (s.equals("base")) {
                Entity2.loadInto(dr.next(), set);
            }
        }
        return set;
    }
}
