/*
 * Drives one skill through a state machine that advances on each call, and keeps per-unit status
 * effects. updateSkill is called repeatedly with the acting unit and the skill type, and
 * skillState moves 0 → 1 → 2 → 5 → 3. Along the way it waits on animation checks, charges the
 * caster's MP, and applies HP or MP restoration or timer resets to each slot in targetSlots. It
 * then clears the queued action and hands off to advanceTurn. The status helpers share
 * effectBuffer and statusEffects: addEffect builds the per-unit lists that findEffect and
 * resetEffect later read. targetSlots, selectedSkill, casterSlot and the lookup tables must be set
 * before updateSkill runs.
 */
import java.util.Vector;

public final class TransitionTask {
    private int cursor = 0;
    private int subCursor = 0;
    private int casterSlot = 0;
    private int actionTimer = 0;
    private int tick = 0;
    private int phase = 0;
    private int actionStep = 0;
    private int skillState = 0;
    /**
     * Slot indices of the skill's targets; each one indexes both sprites and characterIds, so
     * these arrays share one slot numbering.
     */
    private int[] targetSlots = null;
    private boolean actionActive = false;
    private String message = "";
    private BattleState battle = null;
    private BattleSprite[] sprites = null;
    private BattleSprite[] casterSprites = null;
    private int[] characterIds = null;
    /**
     * Per-slot pending action; updateSkill writes -1 for the acting unit once its skill finishes.
     */
    private int[] queuedActions = null;
    private int animationFrame;
    private int selectedSkill = 0;
    /**
     * Restore percentages and MP costs, both indexed by selectedSkill - 2, so selectedSkill 2
     * reads entry 0 and selectedSkill must be at least 2.
     */
    private int[] skillPercents = null;
    private int[] skillCosts = null;
    /**
     * One effect array per unit, rebuilt whole by addEffect.
     */
    private StatusEffect[][] statusEffects = null;
    /**
     * Working list of StatusEffect objects edited by addEffect; nothing here clears it, so each
     * rebuilt unit array receives every effect currently in it.
     */
    private Vector effectBuffer = new Vector<>();
    /**
     * Output of findEffect: the value of the last matching active effect, left unchanged when
     * nothing matches.
     */
    private int effectValue = 0;
    /**
     * Sub-step inside skillState 5: 0 applies the result, 1 hands over to state 3 on the next
     * call.
     */
    private int resultStep = 0;

    // Replaces an effect of the same type in the shared buffer or appends a new one,
    // then copies the buffer into the given unit's effect list.
    private void addEffect(int type, int turns, int value, int unit) {
        boolean replaced;
        int index;
        StatusEffect effect = new StatusEffect(type, turns, value);
        replaced = false;
        StatusEffect existing;
        if (this.effectBuffer.size() > 0) {
            // The loop does not stop at the first match, so every entry of the same type is
            // replaced; a buffer of types [3, 8] given type 8 becomes [3, new 8] and stays two
            // long.
            for(index = 0; index < this.effectBuffer.size(); ++index) {
                if ((existing = (StatusEffect)this.effectBuffer.elementAt(index)).type == effect.type) {
                    this.effectBuffer.setElementAt(effect, index);
                    replaced = true;
                }
            }
        }

        if (!replaced) {
            this.effectBuffer.addElement(effect);
        }

        // The unit's array is a separate copy of the buffer, so later replacements or additions in
        // the buffer reach it only when addEffect runs again for that unit.
        this.statusEffects[unit] = null;
        this.statusEffects[unit] = new StatusEffect[this.effectBuffer.size()];

        for(index = 0; index < this.statusEffects[unit].length; ++index) {
            this.statusEffects[unit][index] = (StatusEffect)this.effectBuffer.elementAt(index);
        }

    }

    // Looks for an active effect of the given type on the unit and stores its value.
    private boolean findEffect(int type, int unit) {
        int found = 0;
        // A unit with no effect array yet reports false without touching effectValue.
        if (this.statusEffects[unit] != null) {
            for(int index = 0; index < this.statusEffects[unit].length; ++index) {
                // Inactive entries are skipped, which is how an effect cleared by resetEffect
                // stops being found.
                if (this.statusEffects[unit][index].active && this.statusEffects[unit][index].type == type) {
                    this.effectValue = this.statusEffects[unit][index].value;
                    found = 1;
                }
            }
        }

        return found != 0;
    }

    // Clears any active effect of type 8 on the unit.
    private void resetEffect(int type, int unit) {
        if (this.statusEffects[unit] != null) {
            for(int index = 0; index < this.statusEffects[unit].length; ++index) {
                if (this.statusEffects[unit][index].active && this.statusEffects[unit][index].type == 8) {
                    // Zeroing turns and clearing active together makes findEffect skip the entry
                    // while it stays in the array.
                    this.statusEffects[unit][index].turns = 0;
                    this.statusEffects[unit][index].active = false;
                }
            }
        }

    }

    // Steps through the casting, hit and result phases of a skill.
    private void updateSkill(int unitIndex, int skillType) {
        switch(skillState) {
            case 0:
                // State 0 starts animation 20 at the caster, 5 pixels lower, and moves on at once.
                spawnEffect(0, 6, 20, 0, this.casterSprites[unitIndex].posX, this.casterSprites[unitIndex].posY + 5, false);
                skillState = 1;
                return;
            case 1:
                // Until animation 20 is reported done, each call falls through and skillState
                // stays 1.
                if (isAnimationDone(20, 0)) {
                    for(int target = 0; target < this.targetSlots.length; ++target) {
                        spawnEffect(0, 6, 21, 0, this.sprites[this.targetSlots[target]].posX, this.sprites[this.targetSlots[target]].posY + 14, false);
                    }

                    // Resets the frame counter before the hit animations are waited on in state 2.
                    this.animationFrame = 0;
                    skillState = 2;
                    return;
                }
                break;
            case 2:
                if (isAnimationDone(21, 0)) {
                    // Each handled type charges the caster skillCosts[selectedSkill - 2] MP once
                    // and moves to the result phase; any other skillType leaves skillState at 2.
                    if (skillType == 9) {
                        this.battle.characters[this.characterIds[this.casterSlot]].mp -= this.skillCosts[this.selectedSkill - 2];
                        skillState = 5;
                        this.resultStep = 0;
                    }

                    if (skillType == 16) {
                        this.battle.characters[this.characterIds[this.casterSlot]].mp -= this.skillCosts[this.selectedSkill - 2];
                        skillState = 5;
                        this.resultStep = 0;
                    }

                    if (skillType == 15) {
                        this.battle.characters[this.characterIds[this.casterSlot]].mp -= this.skillCosts[this.selectedSkill - 2];
                        skillState = 5;
                        this.resultStep = 0;
                    }

                    if (skillType == 17) {
                        this.battle.characters[this.characterIds[this.casterSlot]].mp -= this.skillCosts[this.selectedSkill - 2];
                        skillState = 5;
                        this.resultStep = 0;
                        return;
                    }
                }
                break;
            case 3:
                // Final state: clear the timer and the queued action, rearm skillState 0 for the
                // next skill, then pass control on through advanceTurn.
                this.actionTimer = 0;
                skillState = 0;
                this.actionStep = 0;
                queuedActions[unitIndex] = -1;
                advanceTurn(unitIndex, false);
                return;
            case 5:
                // Type 17 restores HP only to targets whose sprite state is 4; type 16 below does
                // the same for every other state, drawing its number 20 pixels further left.
                if (skillType == 17) {
                    if (this.resultStep == 0) {
                        for(int target = 0; target < this.targetSlots.length; ++target) {
                            if (this.sprites[this.targetSlots[target]].state == 4) {
                                // Multiplying before dividing keeps small percentages from
                                // rounding to zero: max HP 250 at 30% gives 7500 / 100 = 75.
                                int amount = this.battle.getMaxHp(this.characterIds[this.targetSlots[target]]) * this.skillPercents[this.selectedSkill - 2] / 100;
                                int restored = clampSum(this.battle.getHp(this.characterIds[this.targetSlots[target]]), amount, this.battle.getMaxHp(this.characterIds[this.targetSlots[target]]));
                                this.battle.setHp(this.characterIds[this.targetSlots[target]], restored);
                                // Picks the sprite animation from the new HP against 30% of max:
                                // with max 250 the line is 75, so HP 80 selects animation 0 and 75
                                // selects 3, while HP 0 changes nothing.
                                if (this.battle.getHp(this.characterIds[this.targetSlots[target]]) > this.battle.getMaxHp(this.characterIds[this.targetSlots[target]]) * 3 / 10) {
                                    this.sprites[this.targetSlots[target]].setAnimation(0);
                                } else if (this.battle.getHp(this.characterIds[this.targetSlots[target]]) <= this.battle.getMaxHp(this.characterIds[this.targetSlots[target]]) * 3 / 10 && this.battle.getHp(this.characterIds[this.targetSlots[target]]) > 0) {
                                    this.sprites[this.targetSlots[target]].setAnimation(3);
                                }

                                // The number shown is the computed amount, not the HP actually
                                // gained after clampSum.
                                addMenuItem("" + amount, 3, this.sprites[this.targetSlots[target]].posX - 10, this.sprites[this.targetSlots[target]].posY - 50);
                            }
                        }

                        // The result is applied only once; the following call moves to state 3, so
                        // the shown numbers stay up for one more call before the turn ends.
                        this.resultStep = 1;
                    } else if (this.resultStep == 1) {
                        this.resultStep = 0;
                        skillState = 3;
                    }
                }

                if (skillType == 16) {
                    if (this.resultStep == 0) {
                        for(int target = 0; target < this.targetSlots.length; ++target) {
                            if (this.sprites[this.targetSlots[target]].state != 4) {
                                int amount = this.battle.getMaxHp(this.characterIds[this.targetSlots[target]]) * this.skillPercents[this.selectedSkill - 2] / 100;
                                int restored = clampSum(this.battle.getHp(this.characterIds[this.targetSlots[target]]), amount, this.battle.getMaxHp(this.characterIds[this.targetSlots[target]]));
                                this.battle.setHp(this.characterIds[this.targetSlots[target]], restored);
                                if (this.battle.getHp(this.characterIds[this.targetSlots[target]]) > this.battle.getMaxHp(this.characterIds[this.targetSlots[target]]) * 3 / 10) {
                                    this.sprites[this.targetSlots[target]].setAnimation(0);
                                } else if (this.battle.getHp(this.characterIds[this.targetSlots[target]]) <= this.battle.getMaxHp(this.characterIds[this.targetSlots[target]]) * 3 / 10 && this.battle.getHp(this.characterIds[this.targetSlots[target]]) > 0) {
                                    this.sprites[this.targetSlots[target]].setAnimation(3);
                                }

                                addMenuItem("" + amount, 3, this.sprites[this.targetSlots[target]].posX - 30, this.sprites[this.targetSlots[target]].posY - 50);
                            }
                        }

                        this.resultStep = 1;
                    } else if (this.resultStep == 1) {
                        this.resultStep = 0;
                        skillState = 3;
                    }
                }

                // Type 9 restores MP by the same percent rule, to every target whatever its sprite
                // state.
                if (skillType == 9) {
                    if (this.resultStep == 0) {
                        for(int target = 0; target < this.targetSlots.length; ++target) {
                            int amount = this.battle.getMaxMp(this.characterIds[this.targetSlots[target]]) * this.skillPercents[this.selectedSkill - 2] / 100;
                            int restored = clampSum(this.battle.getMp(this.characterIds[this.targetSlots[target]]), amount, this.battle.getMaxMp(this.characterIds[this.targetSlots[target]]));
                            this.battle.setMp(this.characterIds[this.targetSlots[target]], restored);
                            addMenuItem("" + amount, 3, this.sprites[this.targetSlots[target]].posX - 10, this.sprites[this.targetSlots[target]].posY - 50);
                        }

                        this.resultStep = 1;
                    } else if (this.resultStep == 1) {
                        this.resultStep = 0;
                        skillState = 3;
                    }
                }

                if (skillType == 15) {
                    if (this.resultStep == 0) {
                        for(int target = 0; target < this.targetSlots.length; ++target) {
                            // Type 15 shows no numbers; it only calls resetUnitTimers on each
                            // target slot.
                            this.resetUnitTimers(this.targetSlots[target]);
                        }

                        this.resultStep = 1;
                        return;
                    }

                    if (this.resultStep == 1) {
                        this.resultStep = 0;
                        skillState = 3;
                    }
                }
                break;
            default:
                break;
        }
    }
}
