/*
 * Runs the scripted war on the campaign map. updateFronts lets each enemy front take back regions
 * whose regionColorIndex is 0, and the apply*Event methods apply the result of a won level: they
 * set a region back to 0, drop its selectable entry and open the regions beyond it. All state is
 * shared through the WarMapScreen given to the constructor: regionColorIndex, one active flag and
 * one *Starts flag per front, and variant, which some events roll and later events read.
 * addSelectable(region, level) pairs a region with the level whose case later clears it; for
 * example addSelectable(18, 27) is undone by case 27 setting regionColorIndex[18] to 0. The float
 * arcsin and arccos helpers at the end are built on a series arctan.
 */
package unnamed;

import pl.ctsms.wojna.TankGame;

/**
 * Keeps no state of its own apart from the screen reference. Everything it reads and writes lives
 * on that WarMapScreen instance or in static members of WarMapScreen, TankGame and Profile, so
 * every method here works on the same map.
 */
public final class FrontEvents {

    /**
     * The screen whose regionColorIndex array, offensive flags and variant every method reads and
     * changes. It is public and not final, so it can be replaced after construction, and later
     * calls then act on the new screen.
     */
    public WarMapScreen game;

    public FrontEvents(WarMapScreen game) {
        this.game = game;
    }

    /**
     * Runs one round of each enemy front for the level just played, always in the order Finnish,
     * Greek, German, Italian, French. An active front reactivates its arrows and may take regions.
     * An inactive front only copies its *Starts flag into its active flag, so a front armed by an
     * event takes its first region on the following call, not this one. Only regions at index 0
     * are taken, and 0 is the value the apply methods write on a win.
     */
    public final void updateFronts(int level) {

        if (game.finnishOffensive) {

            // While the Finnish offensive is active, these six arrows are reactivated on every
            // call. This happens before the level check below and whatever its result, so it also
            // happens on calls that capture nothing.
            game.activateArrow(3, 2);
            game.activateArrow(2, 0);
            game.activateArrow(2, 4);
            game.activateArrow(2, 5);
            game.activateArrow(5, 9);
            game.activateArrow(5, 4);

            // No capture happens while the level just played lies in 20..25. That span holds this
            // front's reclaim levels, 20 to 24 in the addSelectable calls below. Example: after
            // level 22 only the arrows above are touched; after level 19 or 26 the chain below
            // runs.
            if (level < 20 || level > 25) {

                // The regions form an else-if chain tried in the order 2, 0, 5, 9, 4, so at most
                // one region falls per call: the first one still at 0. Once all five are non-zero,
                // the flag stays set but nothing more is taken.
                if (game.regionColorIndex[2] == 0) {
                    // Region 2 is the route to region 3. When it falls, arrow 2→3 is activated and
                    // region 3's selectable entry is removed before region 2 is set to 18, the
                    // value this front writes.
                    game.activateArrow(2, 3);
                    game.removeSelectable(3);

                    game.regionColorIndex[2] = 18;
                    game.addArrow(3, 2);
                    // A reclaim entry for region 2 (level 24), with arrow 5→2, is only created
                    // while region 5 is still 0. Arrow 3→2 is added either way.
                    if (game.regionColorIndex[5] == 0) {
                        game.addArrow(5, 2);
                        game.addSelectable(2, 24);
                    }
                    // Each of the five Finnish branches queues the same text, and it is queued
                    // only after a region has actually changed.
                    game.addMessage("Finowie przeprowadzili potężne natarcie na wschodzie i odebrali nam region! Zaanagażuj się w działania na tym froncie.  ", (byte) 0);
                } else if (game.regionColorIndex[0] == 0) {
                    // Arrow 3→0 is always added. Region 0 is paired with level 21, together with
                    // arrow 4→0, only while region 4 is at 0.
                    game.regionColorIndex[0] = 18;
                    game.addArrow(3, 0);
                    if (game.regionColorIndex[4] == 0) {
                        game.addArrow(4, 0);
                        game.addSelectable(0, 21);
                    }
                    game.addMessage("Finowie przeprowadzili potężne natarcie na wschodzie i odebrali nam region! Zaanagażuj się w działania na tym froncie.  ", (byte) 0);
                } else if (game.regionColorIndex[5] == 0) {
                    game.regionColorIndex[5] = 18;
                    game.addArrow(2, 5);
                    game.activateArrow(5, 2);
                    game.removeSelectable(2);
                    game.addArrow(8, 5);
                    game.addSelectable(5, 23);
                    game.addMessage("Finowie przeprowadzili potężne natarcie na wschodzie i odebrali nam region! Zaanagażuj się w działania na tym froncie.  ", (byte) 0);
                } else if (game.regionColorIndex[9] == 0) {
                    // Region 9 is paired with level 22 every time, with arrows 5→9 and 10→9 added.
                    game.regionColorIndex[9] = 18;
                    game.addArrow(5, 9);
                    game.addArrow(10, 9);
                    game.addSelectable(9, 22);
                    game.addMessage("Finowie przeprowadzili potężne natarcie na wschodzie i odebrali nam region! Zaanagażuj się w działania na tym froncie.  ", (byte) 0);
                } else if (game.regionColorIndex[4] == 0) {
                    // Taking region 4 activates arrow 4→0 and drops region 0's entry, then pairs
                    // region 4 with level 20.
                    game.regionColorIndex[4] = 18;
                    game.activateArrow(4, 0);
                    game.removeSelectable(0);
                    game.addArrow(5, 4);
                    game.addArrow(8, 4);
                    game.addSelectable(4, 20);
                    game.addMessage("Finowie przeprowadzili potężne natarcie na wschodzie i odebrali nam region! Zaanagażuj się w działania na tym froncie.  ", (byte) 0);
                }
            }
        } else {
            // Inactive branch. A true finnishOffensiveStarts becomes active here, but the first
            // Finnish capture waits for the next call.
            game.finnishOffensive = game.finnishOffensiveStarts;
        }
        // The Greek front writes 9, checks regions in the order 20, 19, 21, 18, and skips captures
        // for levels 27..31. Those are its reclaim levels, the same ones handled by
        // applyGreekEvent cases 27 to 31.
        if (game.greekOffensive) {

            game.activateArrow(22, 20);
            game.activateArrow(20, 21);
            game.activateArrow(22, 19);
            game.activateArrow(19, 18);
            if (level < 27 || level > 31) {

                // Losing region 20 drops region 22's entry. Region 20 is paired with level 30 only
                // while region 21 is at 0.
                if (game.regionColorIndex[20] == 0) {
                    game.removeSelectable(22);
                    game.activateArrow(20, 22);
                    game.regionColorIndex[20] = 9;
                    game.addArrow(22, 20);

                    if (game.regionColorIndex[21] == 0) {
                        game.addArrow(21, 20);
                        game.addSelectable(20, 30);
                    }
                    game.addMessage("Grecy przeprowadzili potężne natarcie na południu i odebrali nam region!  Zaangażuj sie w działania na tym froncie.", (byte) 0);
                } else if (game.regionColorIndex[19] == 0) {
                    game.regionColorIndex[19] = 9;
                    game.addArrow(22, 19);

                    if (game.regionColorIndex[18] == 0) {
                        game.addArrow(18, 19);
                        game.addSelectable(19, 28);
                    }
                    game.addMessage("Grecy przeprowadzili potężne natarcie na południu i odebrali nam region!  Zaangażuj sie w działania na tym froncie.", (byte) 0);
                } else if (game.regionColorIndex[21] == 0) {
                    // Losing region 21 drops region 20's entry. Region 21 is re-offered at level
                    // 29, with arrow 30→21, only while region 30 is at 0.
                    game.removeSelectable(20);
                    game.activateArrow(21, 20);
                    game.regionColorIndex[21] = 9;
                    game.addArrow(20, 21);

                    if (game.regionColorIndex[30] == 0) {
                        game.addArrow(30, 21);
                        game.addSelectable(21, 29);
                    }
                    game.addMessage("Grecy przeprowadzili potężne natarcie na południu i odebrali nam region!  Zaangażuj sie w działania na tym froncie.", (byte) 0);

                } else if (game.regionColorIndex[18] == 0) {
                    // Losing region 18 drops region 19's entry. Region 18 is re-offered at level
                    // 27 only while region 30 is at 0, the same neighbour test as region 21.
                    game.removeSelectable(19);
                    game.activateArrow(18, 19);
                    game.regionColorIndex[18] = 9;
                    game.addArrow(19, 18);

                    if (game.regionColorIndex[30] == 0) {
                        game.addArrow(30, 18);
                        game.addSelectable(18, 27);
                    }
                    game.addMessage("Grecy przeprowadzili potężne natarcie na południu i odebrali nam region!  Zaangażuj sie w działania na tym froncie.", (byte) 0);

                }
            }
        } else {
            // greekOffensiveStarts is set by level 26. It becomes greekOffensive here, one call
            // later.
            game.greekOffensive = game.greekOffensiveStarts;
        }
        // The German front has two regions, 28 and then 26, and writes 1. It skips captures for
        // levels 32..38, the span of applyGermanEvent.
        if (game.germanOffensive) {

            game.activateArrow(31, 28);
            game.activateArrow(28, 26);

            if (level < 32 || level > 38) {

                // Losing region 28 always re-offers it at level 37 and adds arrows 31→28 and
                // 26→28. A later loss of region 26 then drops region 28's entry and pairs region
                // 26 with level 36.
                if (game.regionColorIndex[28] == 0) {
                    game.removeSelectable(31);
                    game.activateArrow(28, 31);
                    game.regionColorIndex[28] = 1;
                    game.addArrow(31, 28);
                    game.addArrow(26, 28);
                    game.addSelectable(28, 37);
                    game.addMessage("Niemiecka armia pokonała nasze siły i odebrała nam region! Dołóż większych starań w walce z Niemcami!  ", (byte) 0);
                } else if (game.regionColorIndex[26] == 0) {
                    game.removeSelectable(28);
                    game.activateArrow(26, 28);
                    game.regionColorIndex[26] = 1;
                    game.addArrow(28, 26);
                    game.addArrow(25, 26);
                    game.addSelectable(26, 36);
                    game.addMessage("Niemiecka armia pokonała nasze siły i odebrała nam region! Dołóż większych starań w walce z Niemcami!  ", (byte) 0);
                }
            }
        } else {
            game.germanOffensive = game.germanOffensiveStarts;
        }
        // The Italian front writes 4, checks regions in the order 41, 34, 33, and skips levels
        // 40..44.
        if (game.italianOffensive) {

            game.activateArrow(42, 41);
            game.activateArrow(41, 34);
            game.activateArrow(34, 33);

            if (level < 40 || level > 44) {

                // Each capture re-offers its own region at once and drops the entry of the region
                // behind it. Region 41 pairs with level 43 and drops 42; region 34 pairs with 42
                // and drops 41; region 33 pairs with 41 and drops 34.
                if (game.regionColorIndex[41] == 0) {
                    game.regionColorIndex[41] = 4;
                    game.addSelectable(41, 43);
                    game.addArrow(34, 41);
                    game.removeSelectable(42);
                    game.activateArrow(41, 42);
                    game.addArrow(42, 41);
                    game.addMessage("Włoska armia wzmocniona niedobitkami niemieckimi pokonała Cię i zabrała Ci region!", (byte) 0);
                } else if (game.regionColorIndex[34] == 0) {
                    game.regionColorIndex[34] = 4;
                    game.addSelectable(34, 42);
                    game.addArrow(33, 34);
                    game.removeSelectable(41);
                    game.activateArrow(34, 41);
                    game.addArrow(41, 34);
                    game.addMessage("Włoska armia wzmocniona niedobitkami niemieckimi pokonała Cię i zabrała Ci region!", (byte) 0);
                } else if (game.regionColorIndex[33] == 0) {
                    game.regionColorIndex[33] = 4;
                    game.addSelectable(33, 41);
                    game.addArrow(29, 33);
                    game.removeSelectable(34);
                    game.activateArrow(33, 34);
                    game.addArrow(34, 33);
                    game.addMessage("Włoska armia wzmocniona niedobitkami niemieckimi pokonała Cię i zabrała Ci region!", (byte) 0);
                }
            }
        } else {
            game.italianOffensive = game.italianOffensiveStarts;
        }
        // The French front writes 3. Unlike the other fronts, it can take several regions in one
        // call.
        if (game.frenchOffensive) {

            // Arrows 41→42 and 42→43 are reactivated only while the region they start from holds
            // 3. Case 73 of applyFranceEvent repeats this same block of activations.
            if (game.regionColorIndex[41] == 3) {
                game.activateArrow(41, 42);
            }
            if (game.regionColorIndex[42] == 3) {
                game.activateArrow(42, 43);
            }

            game.activateArrow(37, 46);
            game.activateArrow(37, 41);
            game.activateArrow(46, 45);
            game.activateArrow(45, 44);
            game.activateArrow(41, 34);
            game.activateArrow(34, 30);

            game.activateArrow(34, 21);
            if (game.regionColorIndex[21] == 3) {
                game.activateArrow(21, 20);
            }

            if (game.regionColorIndex[20] == 3) {
                game.activateArrow(20, 22);
            }

            game.activateArrow(20, 19);

            // x counts the regions taken in this call, and the closing message reports it.
            int x = 0;
            // Captures are skipped for levels 61..72, the French reclaim levels. Even outside that
            // span, nothing is taken unless region 37 holds 3.
            if (level < 61 || level > 72) {

                if (game.regionColorIndex[37] == 3) {
                    // First group, only while region 20 holds 3: take region 22, or else region
                    // 19. Region 19 is paired with level 61. Region 22 gets arrow 20→22 but no
                    // addSelectable call here.
                    if (game.regionColorIndex[20] == 3) {
                        if (game.regionColorIndex[22] == 0) {
                            game.regionColorIndex[22] = 3;
                            game.addArrow(20, 22);

                            x += 1;
                        } else if (game.regionColorIndex[19] == 0) {
                            game.regionColorIndex[19] = 3;
                            game.addSelectable(19, 61);
                            game.addArrow(18, 19);
                            x += 1;
                        }
                    }
                    // Taking region 41 ends the call through the return. x is not reported, and
                    // the later groups (46/45/44, 42/43, 34 and the southern regions) are not
                    // tried this call, even if the first group already counted a region.
                    if (game.regionColorIndex[41] == 0) {
                        game.regionColorIndex[41] = 3;
                        game.addArrow(37, 41);
                        if (game.regionColorIndex[34] == 0) {
                            game.addSelectable(41, 67);
                            game.addArrow(34, 41);
                        }

                        game.removeSelectable(42);
                        game.activateArrow(41, 42);
                        return;
                    }
                    // Second group: at most one of regions 46, 45, 44, in that order. Each is
                    // paired with its level (72, 71, 70) only while the next region along is at 0.
                    // Regions 45 and 44 also drop the entry of the region before them.
                    if (game.regionColorIndex[46] == 0) {
                        game.regionColorIndex[46] = 3;
                        game.addArrow(37, 46);
                        if (game.regionColorIndex[45] == 0) {
                            game.addSelectable(46, 72);
                            game.addArrow(45, 46);

                        }
                        x += 1;
                    } else if (game.regionColorIndex[45] == 0) {
                        game.regionColorIndex[45] = 3;
                        game.addArrow(46, 45);
                        if (game.regionColorIndex[44] == 0) {
                            game.addSelectable(45, 71);
                            game.addArrow(44, 45);
                        }
                        game.removeSelectable(46);
                        game.activateArrow(45, 46);
                        x += 1;
                    } else if (game.regionColorIndex[44] == 0) {
                        game.regionColorIndex[44] = 3;
                        game.addArrow(45, 44);
                        if (game.regionColorIndex[43] == 0) {
                            game.addSelectable(44, 70);
                            game.addArrow(43, 44);
                        }
                        game.removeSelectable(45);
                        game.activateArrow(44, 45);
                        x += 1;
                    }
                    // Third group: region 42, or else region 43. Each drops the selectable entry
                    // of the next region along (43 or 44) and activates the arrow toward it.
                    if (game.regionColorIndex[42] == 0) {
                        game.regionColorIndex[42] = 3;
                        game.addArrow(41, 42);
                        if (game.regionColorIndex[41] == 0) {
                            game.addSelectable(42, 68);
                            game.addArrow(41, 42);
                        }
                        game.removeSelectable(43);
                        game.activateArrow(42, 43);
                        x += 1;
                    } else if (game.regionColorIndex[43] == 0) {
                        game.regionColorIndex[43] = 3;
                        game.addArrow(42, 43);
                        if (game.regionColorIndex[42] == 0) {
                            game.addSelectable(43, 69);
                            game.addArrow(41, 43);
                        }
                        game.removeSelectable(44);
                        game.activateArrow(43, 44);
                        x += 1;
                    }

                    // Fourth group: region 34 if it is at 0. Otherwise, once countRegions(9)
                    // returns 0 (9 is the value the Greek front writes), region 30 and then region
                    // 21 or 20 may both fall in the same call, so this group alone can add 2 to x.
                    if (game.regionColorIndex[34] == 0) {
                        game.regionColorIndex[34] = 3;
                        game.addArrow(41, 34);
                        game.addSelectable(34, 66);
                        game.addArrow(29, 34);
                        game.removeSelectable(41);
                        game.activateArrow(34, 41);
                        x += 1;
                    } else if (game.countRegions(9) == 0) {
                        if (game.regionColorIndex[30] == 0) {
                            game.regionColorIndex[30] = 3;
                            game.addArrow(34, 30);
                            game.addSelectable(30, 65);
                            game.addArrow(18, 30);
                            x += 1;
                        }
                        if (game.regionColorIndex[21] == 0) {
                            game.regionColorIndex[21] = 3;
                            game.addArrow(34, 21);
                            game.addSelectable(21, 64);
                            game.addArrow(18, 21);
                            game.removeSelectable(20);
                            game.activateArrow(21, 20);
                            x += 1;
                        } else if (game.regionColorIndex[20] == 0) {
                            game.regionColorIndex[20] = 3;
                            game.addArrow(21, 20);
                            if (game.regionColorIndex[21] == 0) {
                                game.addSelectable(20, 63);
                                game.addArrow(21, 20);
                            }

                            game.removeSelectable(22);
                            game.activateArrow(20, 22);
                            x += 1;
                        }
                    }

                    // No message appears when every group found nothing. Example: region 20 holds
                    // 3, region 41 is non-zero, and regions 22, 46, 42 and 34 are at 0. Each group
                    // then takes one region, x reaches 4, and the message reports 4 regions.
                    if (x > 0) {
                        game.addMessage("Francuzi w ofensywie. Ich armia wspierana przez buntowników przejęła " + x + " z Twoich regionów. ", (byte) 0);
                    }

                }
            }
        } else {
            // Same one-call delay as the other fronts. frenchOffensiveStarts is set by level 58,
            // or by a Ukraine case once its condition holds.
            game.frenchOffensive = game.frenchOffensiveStarts;
        }
    }

    /**
     * Once countRegions(3) returns exactly 1, opens region 40 at level 76 through arrow 39→40.
     * Every France case except 76 calls this, so the same calls repeat on each later France event
     * while the count stays at 1.
     */
    private void checkEndgame() {
        if (game.countRegions(3) == 1) {
            game.addArrow(39, 40);
            game.addSelectable(40, 76);
        }
    }

    /**
     * When countRegions(4) returns 0 (4 is the Italian front's value), opens region 32 at level
     * 58, the first France case. Levels 45 to 48 each call this, so it repeats while the condition
     * holds.
     */
    private void checkCoalition() {
        if (game.countRegions(4) == 0) {
            // Region 17 is offered at level 49, the first Ukraine case, only while it isn't
            // already 0. The message text differs between the two branches to match.
            if (game.regionColorIndex[17] != 0) {
                game.addArrow(27, 17);
                game.addSelectable(17, 49);
                game.addMessage("Włosko-Niemiecka koalicja została wyeliminowana. Polska jest mocarstwem, którego muszą się obawiać europejskie niedobitki. Francja z Ukrainą podpisały sojusz wojskowy o wzajemnej pomocy w razie wojny.      ", (byte) 0);
            } else {
                game.addMessage("Włosko-Niemiecka koalicja została wyeliminowana. Polska jest mocarstwem, którego muszą się obawiać europejskie niedobitki.  ", (byte) 0);
            }
            game.addArrow(31, 32);
            game.addSelectable(32, 58);
        }
    }

    /**
     * Applies a won level in 26..31; any other level falls through the switch and nothing changes.
     * Level 26 arms the Greek front; 27 to 30 each clear one region and reactivate the four Greek
     * arrows; 31 clears region 22 and clears greekOffensive.
     */
    public final void applyGreekEvent(int level) {
            switch (level) {
                case 26:

                    // Only the Starts flag is set here. updateFronts copies it into greekOffensive
                    // on its next inactive pass, so the first Greek capture comes after at least
                    // one more call.
                    game.greekOffensiveStarts = true;
                    game.regionColorIndex[20] = 0;
                    game.removeSelectable(20);
                    game.activateArrow(21, 20);
                    game.addMessage("Grecy to stary i rozważny naród. Sprawną dyplomacją i pomocą ofiarowywaną ludności cywilnej w twoich przygranicznych regionach zaskarbili sobie ich sympatie i lolajność. Teraz w obliczu konfliktu buntują się i walczą ramię w ramię z Grekami przeciw Tobie. Bacznie podejmuj działania, każda twoja zwłoka na tym froncie zostanie przez nich szybko wykorzystana.  ", (byte) 12);
                    // Region 20 is cleared to 0 while region 18 is given to the Greek side (9) and
                    // paired with level 27, so case 27 can take it back.
                    game.regionColorIndex[18] = 9;
                    game.addArrow(19, 18);
                    game.addArrow(30, 18);
                    game.addSelectable(18, 27);
                    break;
                case 27:
                    // Winning region 18 back opens region 19 at level 28 through arrow 18→19, the
                    // next step toward region 22.
                    game.regionColorIndex[18] = 0;
                    game.removeSelectable(18);
                    game.activateArrow(30, 18);
                    game.addArrow(18, 19);
                    game.addSelectable(19, 28);
                    game.activateArrow(22, 20);
                    game.activateArrow(20, 21);
                    game.activateArrow(22, 19);
                    game.activateArrow(19, 18);
                    game.addMessage("Wygrana. Rumunia wraca w twoje rece i otwiera Ci drogę do Bułgarii. ", (byte) 12);

                    break;
                case 28:
                    game.regionColorIndex[19] = 0;
                    game.removeSelectable(19);
                    game.activateArrow(18, 19);
                    // Region 22 is opened at level 31 only when its other approach, region 20, is
                    // also at 0. Case 30 mirrors this with region 19, so whichever of levels 28
                    // and 30 is won last opens region 22.
                    if (game.regionColorIndex[20] == 0) {
                        game.addArrow(20, 22);
                        game.addSelectable(22, 31);
                    }

                    game.activateArrow(22, 20);
                    game.activateArrow(20, 21);
                    game.activateArrow(22, 19);
                    game.activateArrow(19, 18);
                    game.addMessage("Wygrana. Nad dawną bułgarską stolicą powiewa teraz biało-czerwona flaga. ", (byte) 12);
                    break;
                case 29:
                    // Winning region 21 opens region 20 at level 30 through arrow 21→20.
                    game.regionColorIndex[21] = 0;
                    game.removeSelectable(21);
                    game.activateArrow(30, 21);
                    game.addArrow(21, 20);
                    game.addSelectable(20, 30);
                    game.activateArrow(22, 20);
                    game.activateArrow(20, 21);
                    game.activateArrow(22, 19);
                    game.activateArrow(19, 18);
                    game.addMessage("Gratulacje. Udało Ci sie odzyskac kontrolę nad strategiczną droga prowadzącą w strone Grecji. ", (byte) 12);
                    break;
                case 30:
                    game.regionColorIndex[20] = 0;
                    game.removeSelectable(20);
                    game.activateArrow(21, 20);
                    if (game.regionColorIndex[19] == 0) {
                        game.addArrow(20, 22);
                        game.addSelectable(22, 31);
                    }

                    game.activateArrow(22, 20);
                    game.activateArrow(20, 21);
                    game.activateArrow(22, 19);
                    game.activateArrow(19, 18);

                    game.addMessage("Dzięki męstwu i uporowi stanąłeś u greckich bram. ", (byte) 12);
                    break;
                case 31:
                    game.regionColorIndex[22] = 0;
                    game.removeSelectable(22);
                    game.activateArrow(20, 22);
                    game.activateArrow(22, 20);
                    game.activateArrow(20, 21);
                    game.activateArrow(22, 19);
                    game.activateArrow(19, 18);
                    game.greekOffensive = false;
                    game.addMessage("Grecja pokonana, nie pomogły strzały Artemidy, pięty Achillesa i eposy Homera. Akropol został zburzony, a na jego miejsu powstaje Muzeum Powstania Warszawskiego. Grecy nie stanowią już dla Ciebie zagrożenia. ", (byte) 12);
                    break;
            }
        }

        /*** konflikty zbrojne ***/
        public final void applyGermanEvent(int level, boolean silent) {
            // Applies a won level in 32..38. Levels 32 and 33 are alternative openings, each with
            // a possible weapon prize; 34 to 37 each clear one region; 38 needs rank 8. Every case
            // reactivates arrows 31→28 and 28→26, the pair updateFronts reactivates for the German
            // front.
            switch (level) {
                case 32:
                    game.activateArrow(33, 29);
                    game.addArrow(29, 33);
                    game.removeSelectable(29);
                    game.addSelectable(33, 34);
                    game.addMessage("Udało Ci się odeprzeć niemieckie natarcie. Czesi są Ci niezmiernie wdzięczni. Twoje błyskotliwe natarcie otwiera drogę ku kolejnym podbojom i przytarcia nosa Niemcom!", (byte) 12);
                    game.activateArrow(31, 28);
                    game.activateArrow(28, 26);
                    // regionProgress is indexed by level number here. The prize is only considered
                    // while the sibling opening, level 33, has no progress, which means on the
                    // first of the two levels to be won.
                    if (WarMapScreen.regionProgress[33] == 0) {
                        // The prize needs variant 0 for level 32, or silent, which grants it
                        // whatever variant holds. If findWeapon(29) is already non-negative, the
                        // player gets 100000 money instead of a second copy.
                        if (game.variant == 0 || silent) {
                            if (TankGame.profileData.findWeapon(29) < 0) {
                                game.addMessage("Przejąłeś nowy rodzaj uzbrojenia i większość zespołu, który nad nim pracował. Twój czołg jest teraz wyposażony w zdalną detonację wiekszości pocisków. ", (byte) 8);
                                TankGame.profileData.addWeapon(29, 1);
                            } else {
                                game.addMessage("Gratulacje. Przejąłeś nowy rodzaj uzbrojenia i większość zespołu który nad nim pracował. To twój kolejny sukces który został specjalnie doceniony premią :  " + 100000 + "zł", (byte) 4);
                                TankGame.profileData.money += 100000;
                            }
                        } else {
                            game.addMessage("Niestety, uderzasz w niewłaściwy odcinek frontu i wynalazek wymyka się z twoich rąk.  ", (byte) 0);
                        }
                        // On the first opening, regions 38 and 36 get 3 and arrows 36→32 and 36→35
                        // are added. On the second, the sibling's progress sends control to the
                        // else branch instead. It sets regions 35 and 32 to 3 and activates those
                        // two arrows.
                        game.regionColorIndex[38] = 3;
                        game.regionColorIndex[36] = 3;
                        game.addArrow(36, 32);
                        game.addArrow(36, 35);
                    } else {
                        game.regionColorIndex[35] = 3;
                        game.regionColorIndex[32] = 3;
                        game.activateArrow(36, 32);
                        game.activateArrow(36, 35);
                    }
                    break;
                case 33:
                    game.activateArrow(34, 30);
                    game.addArrow(30, 34);
                    game.removeSelectable(30);
                    game.addSelectable(34, 35);
                    game.addMessage("Widmo niemieckiej okupacji oddaliło się od Wegier, z wdzięczności za to Węgrzy zmieniają nazwę potrawy - gulasz węgierski, na gulasz polski.  ", (byte) 12);
                    game.activateArrow(31, 28);
                    game.activateArrow(28, 26);
                    if (WarMapScreen.regionProgress[32] == 0) {
                        if (game.variant == 1 || silent) {
                            if (TankGame.profileData.findWeapon(29) < 0) {
                                game.addMessage("Przejąłeś nowy rodzaj uzbrojenia i większość zespołu, który nad nim pracował. Twój czołg jest teraz wyposażony w zdalną detonację wiekszości pocisków. ", (byte) 8);
                                TankGame.profileData.addWeapon(29, 1);
                            } else {
                                game.addMessage("Gratulacje. Przejąłeś nowy rodzaj uzbrojenia i większość zespołu który nad nim pracował. To twój kolejny sukces który został specjalnie doceniony premią :  " + 100000 + "zł", (byte) 4);
                                TankGame.profileData.money += 100000;
                            }
                        } else {
                            game.addMessage("Niestety, uderzasz w niewłaściwy odcinek frontu i wynalazek wymyka się z twoich rąk.  ", (byte) 0);
                        }
                        game.regionColorIndex[38] = 3;
                        game.regionColorIndex[36] = 3;
                        game.addArrow(36, 32);
                        game.addArrow(36, 35);
                    } else {
                        game.regionColorIndex[35] = 3;
                        game.regionColorIndex[32] = 3;
                        game.activateArrow(36, 32);
                        game.activateArrow(36, 35);
                    }

                    break;
                case 34:
                    // Clears region 33, which case 32 paired with level 34. Case 35 does the same
                    // for region 34, which case 33 paired with level 35.
                    game.regionColorIndex[33] = 0;
                    game.removeSelectable(33);
                    game.activateArrow(29, 33);
                    game.addMessage("Doskonały ruch taktyczny. Wielkie zasoby węgla w zagłębiu Ruhry pozwalają stanąć na nogi Polskim Kolejom Państwowym i całej gospodarce. Wkrótce będziesz gotów na podbój całej Europy.  ", (byte) 12);
                    game.activateArrow(31, 28);
                    game.activateArrow(28, 26);
                    // Region 31 is opened at level 38, with arrow 42→41 added, only when
                    // countRegions(1) returns exactly 1 after this region is cleared. Cases 34, 35
                    // and 37 share this test; case 36 does not have it.
                    if (game.countRegions(1) == 1) {
                        game.addArrow(28, 31);
                        game.addSelectable(31, 38);
                        game.addArrow(42, 41);
                    }

                    break;
                case 35:
                    game.regionColorIndex[34] = 0;
                    game.removeSelectable(34);
                    game.activateArrow(30, 34);
                    game.addMessage("W Wiedniu nie rozbrzmiewa już wiedeński walc, a Mazurek Dąbrowskiego! ", (byte) 12);
                    game.activateArrow(31, 28);
                    game.activateArrow(28, 26);
                    if (game.countRegions(1) == 1) {
                        game.addArrow(28, 31);
                        game.addSelectable(31, 38);
                        game.addArrow(42, 41);
                    }

                    break;
                case 36:
                    // Winning region 26 opens region 28 at level 37 through arrow 26→28, which
                    // leads on to the region 31 test in case 37.
                    game.regionColorIndex[26] = 0;
                    game.removeSelectable(26);
                    game.activateArrow(25, 26);
                    game.addMessage("Warszawę czeka odbudowa, ale Polska centralna znowu jest w Twoich rękach. Czas raz na zawsze odzyskać Ziemie Odzyskane.  ", (byte) 12);
                    game.addArrow(26, 28);
                    game.addSelectable(28, 37);
                    game.activateArrow(31, 28);
                    game.activateArrow(28, 26);
                    break;
                case 37:
                    game.regionColorIndex[28] = 0;
                    game.removeSelectable(28);
                    game.activateArrow(26, 28);
                    game.addMessage("Niemcy zostali wyparci poza granice kraju, jednak w regionie podnoszą się wszeteczne głosy - dlaczego do tego dopuściłeś. Czas pokazać niewiernym Tomaszom, że Twoja taktyka sięga dużo dalej niż ich krótkowzroczne spojrzenia. ", (byte) 12);
                    game.activateArrow(31, 28);
                    game.activateArrow(28, 26);
                    if (game.countRegions(1) == 1) {
                        game.addArrow(28, 31);
                        game.addSelectable(31, 38);
                        game.addArrow(42, 41);
                    }

                    break;
                case 38:

                    game.activateArrow(31, 28);
                    game.activateArrow(28, 26);
                    // Below rank 8, the battle counts as won but nothing on the map changes. The
                    // break leaves region 31 and its selectable entry in place.
                    if (Profile.rank < 8) {
                        game.addMessage("Bitwa wygrana, jednak niemiecka armia szybko odzyskała swą zdolnośc bojową! Złam ich ducha walki wykonujac zadania na stopień Porucznika.", (byte) 0);
                        break;
                    }

                    // From rank 8 up, region 31 is cleared and germanOffensive is set to false.
                    game.regionColorIndex[31] = 0;
                    game.removeSelectable(31);
                    game.activateArrow(28, 31);
                    game.addMessage("Piękny pochód przez Bramę Brandenburską wieńczy dzieło eradykacji Niemców z mapy Europy. Niedobitki Bundeswhery próbują wraz z siłami włoskim stworzyć front na południu.   ", (byte) 12);
                    game.germanOffensive = false;

                    // With region 31 gone, region 41 gets the Italian value 4 and region 34 is
                    // paired with level 39, the first Italy case.
                    game.regionColorIndex[41] = 4;
                    game.activateArrow(42, 41);
                    game.addArrow(41, 34);
                    game.addArrow(41, 37);
                    game.addSelectable(34, 39);
                    break;
            }
        }

        /*** Wloska inwazja ***/
        public final void applyItalyEvent(int level, boolean silent) {
            // Applies a won level in 39..48. Level 39 sets up the Italian front and 40 arms it; 41
            // to 43 clear its regions; 44 needs rank 10 and opens four islands (45 to 48). Levels
            // 45 to 47 carry a hidden-prize check, and all four island levels end with
            // checkCoalition.
            switch (level) {
                case 39:
                    // Only region 34's entry is removed; its index is not changed here. Region 37
                    // goes to 4 and region 41 becomes selectable at level 40.
                    game.removeSelectable(34);
                    game.addMessage("Udało Ci się odeprzeć pierwsze włoskie natarcie, ale makaroniarze nadal są groźni. Desperacko starają się odbudować Oś Berlin-Rzym. Nie wolno Ci do tego dopuścić.    ", (byte) 12);
                    game.regionColorIndex[37] = 4;
                    game.addArrow(37, 41);
                    game.addArrow(36, 37);
                    game.addArrow(39, 37);
                    game.activateArrow(41, 34);
                    game.activateArrow(41, 37);
                    game.addSelectable(41, 40);
                    game.addArrow(34, 41);
                    break;
                case 40:
                    // Arms the Italian front; captures begin on a later updateFronts call. Region
                    // 37 moves from 4 to 3 at the same time, the value the French front tests for.
                    game.italianOffensiveStarts = true;
                    game.regionColorIndex[41] = 0;
                    game.removeSelectable(41);
                    game.activateArrow(34, 41);
                    game.addMessage("Włosi są pod wrażeniem Twoich czołgów i wycofują się w popłochu (poza tym okazało się, że mają akurat sjestę). Zepchnij ich wgłąb półwyspu apenińskiego! ", (byte) 12);
                    game.addSelectable(42, 44);
                    game.addArrow(41, 42);
                    game.regionColorIndex[37] = 3;
                    game.activateArrow(36, 37);
                    game.activateArrow(39, 37);
                    game.activateArrow(37, 41);
                    break;
                case 41:

                    // Levels 41 to 43 reactivate arrows 42→41, 41→34 and 34→33 just as
                    // updateFronts does, then clear one region and open the next along. Region 33
                    // leads to 34 (level 42), 34 to 41 (level 43), and 41 to 42 (level 44).
                    game.activateArrow(42, 41);
                    game.activateArrow(41, 34);
                    game.activateArrow(34, 33);
                    game.regionColorIndex[33] = 0;
                    game.removeSelectable(33);
                    game.activateArrow(29, 33);
                    game.addArrow(33, 34);
                    game.addSelectable(34, 42);
                    game.addMessage("Niemiecka ludnośc krótko cieszyła się rzadami swojego sojusznika. ", (byte) 12);

                    break;
                case 42:

                    game.activateArrow(42, 41);
                    game.activateArrow(41, 34);
                    game.activateArrow(34, 33);
                    game.regionColorIndex[34] = 0;
                    game.removeSelectable(34);
                    game.activateArrow(33, 34);
                    game.addSelectable(41, 43);
                    game.addArrow(34, 41);
                    game.addMessage("Dawna Austria z niepokojem przyjeła powrót Polskiej władzy. ", (byte) 12);
                    break;
                case 43:

                    game.activateArrow(42, 41);
                    game.activateArrow(41, 34);
                    game.activateArrow(34, 33);
                    game.regionColorIndex[41] = 0;
                    game.removeSelectable(41);
                    game.activateArrow(34, 41);
                    game.addSelectable(42, 44);
                    game.addArrow(41, 42);
                    game.addMessage("Włoska Armia znowu w odwrocie okupuje się na umocnieniach w okolicy Bolonii.", (byte) 12);
                    break;
                case 44:

                    // Below rank 10, the break leaves the map and italianOffensive untouched. The
                    // flag is only cleared past this check.
                    if (Profile.rank < 10) {
                        game.addMessage("Bitwa wygrana, jednak Włosi nie odpuszczają. Ich błyskawiczny kontratak wyparł Cię z regionu. Pomóż propagandzie złamać ich opór zdobywając stopień Majora. ", (byte) 0);
                        break;
                    }
                    game.italianOffensive = false;

                    game.regionColorIndex[42] = 0;
                    game.removeSelectable(42);
                    game.activateArrow(41, 42);
                    game.addMessage("Czerwone maki spod Monte Cassino... nie rosną już tam. Powód jest proaiczny - po zaciętych bitwach z użyciem bardzo ciężkiej amunicji górka Monte Cassino została zrównana z ziemią!  ", (byte) 12);

                    // Opens four regions at once from region 42, and their levels don't match
                    // their numbers: region 46 pairs with level 45, region 45 with 46, region 44
                    // with 47, and region 43 with 48.
                    game.addArrow(42, 46);
                    game.addSelectable(46, 45);
                    game.addArrow(42, 45);
                    game.addSelectable(45, 46);
                    game.addArrow(42, 44);
                    game.addSelectable(44, 47);
                    game.addArrow(42, 43);
                    game.addSelectable(43, 48);

                    // Cases 45, 46 and 47 compare variant with 0, 1 and 2 respectively. With
                    // silent set, variant is not re-rolled and the question is not queued, so
                    // variant keeps whatever value it held.
                    if (silent == false) {
                        game.variant = (byte) TankGame.randomInt(3);
                        game.addMessage("Na jednej z wysp leżącej u wybrzeży Włoch prowadzone były zaawansowane badania nad technologiami obronnymi. Dzięki natychmiastowemu atakowi przejmiesz tajemniczą technologię i zapobiegniesz jej wywozowi poza kontynent. Chcesz skorzystać z naszej siatki szpiegowskiej i dowiedzieć się, na której z wysp prowadzone są eksperymenty?", (byte) 3);
                    }
                    break;
                case 45:

                    game.regionColorIndex[46] = 0;
                    game.removeSelectable(46);
                    game.activateArrow(42, 46);
                    game.addMessage("Miejsce narodzin Napoleona, właściwie opanowałeś tę wyspę głównie ze względów sentymentalnych! Teraz czas przystąpić do naprawdę ważnych podbojów. Nie zatrzymuj się, najwyższy czas by po tysiącach lat upokorzeń Polska zajęła właściwe miejsce w świecie! ", (byte) 12);
                    // Only the first island won can carry the prize: the other candidate levels
                    // (46 and 47) must both have zero progress. Example: variant is 1 and level 45
                    // is won first. Case 45 wants 0, so the wrong-island message shows. If
                    // regionProgress[45] is non-zero by the time level 46 is won, case 46 skips
                    // the prize check entirely.
                    if (WarMapScreen.regionProgress[46] == 0 && WarMapScreen.regionProgress[47] == 0) {
                        if (game.variant == 0 || silent) {
                            if (TankGame.profileData.findWeapon(27) < 0) {
                                game.addMessage("Brawo. Przejmujesz ośrodek badawczy, w którym opracowano ulepszony generator tarcz. To cenna zdobycz unowocześniająca twój czołg. ", (byte) 9);
                                TankGame.profileData.addWeapon(27, 1);
                            } else {
                                game.addMessage("Gratulacje. Przejmujesz ośrodek badawczy, w którym opracowywano bronie obronne. W nagrodę otrzymujesz premię specjalną:  " + 125000 + "zł", (byte) 4);
                                TankGame.profileData.money += 125000;
                            }
                        } else {
                            game.addMessage("Niestety, to niewłasciwa wyspa. Wywiad namierzył statki z materiałami z poszukiwanego ośrodka lecz są już poza naszym zasięgiem.  ", (byte) 0);
                        }
                    }
                    // checkCoalition runs after each island, so its message follows whichever
                    // island leaves countRegions(4) at 0.
                    checkCoalition();
                    break;
                case 46:

                    game.regionColorIndex[45] = 0;
                    game.removeSelectable(45);
                    game.activateArrow(42, 45);
                    game.addMessage("Wreszcie Polacy mają swoją wyspę! ", (byte) 12);
                    // Same rule as case 45, with levels 45 and 47 as the siblings and variant 1 as
                    // the winning value. The prize is weapon 27 or, if the player already has it,
                    // 125000 money.
                    if (WarMapScreen.regionProgress[45] == 0 && WarMapScreen.regionProgress[47] == 0) {
                        if (game.variant == 1 || silent) {
                            if (TankGame.profileData.findWeapon(27) < 0) {
                                game.addMessage("Brawo. Przejmujesz ośrodek badawczy, w którym opracowano ulepszony generator tarcz. To cenna zdobycz unowocześniająca twój czołg. ", (byte) 9);
                                TankGame.profileData.addWeapon(27, 1);
                            } else {
                                game.addMessage("Gratulacje. Przejmujesz ośrodek badawczy, w którym opracowywano bronie obronne. W nagrodę otrzymujesz premię specjalną:  " + 125000 + "zł", (byte) 4);
                                TankGame.profileData.money += 125000;
                            }
                        } else {
                            game.addMessage("Niestety, to niewłasciwa wyspa. Wywiad namierzył statki z materiałami z poszukiwanego ośrodka lecz są już poza naszym zasięgiem.  ", (byte) 0);
                        }
                    }

                    checkCoalition();
                    break;
                case 47:

                    game.regionColorIndex[44] = 0;
                    game.removeSelectable(44);
                    game.activateArrow(42, 44);
                    game.addMessage("Nie pomógł kontrolwany wybuch Enty, nie pomogło porozumienie sycylijskiej mafii dla niepodległości - Twoje czołgi dumnie wkroczyły do centrum Palermo. Z tej stony Europy nikt już nie może Ci zagrozić. ", (byte) 12);
                    // Siblings are levels 46 and 45, and the winning value is variant 2.
                    if (WarMapScreen.regionProgress[46] == 0 && WarMapScreen.regionProgress[45] == 0) {
                        if (game.variant == 2 || silent) {
                            if (TankGame.profileData.findWeapon(27) < 0) {
                                game.addMessage("Brawo. Przejmujesz ośrodek badawczy, w którym opracowano ulepszony generator tarcz. To cenna zdobycz unowocześniająca twój czołg. ", (byte) 9);
                                TankGame.profileData.addWeapon(27, 1);
                            } else {
                                game.addMessage("Gratulacje. Przejmujesz ośrodek badawczy, w którym opracowywano bronie obronne. W nagrodę otrzymujesz premię specjalną:  " + 125000 + "zł", (byte) 4);
                                TankGame.profileData.money += 125000;
                            }
                        } else {
                            game.addMessage("Niestety, to niewłasciwa wyspa. Wywiad namierzył statki z materiałami z poszukiwanego ośrodka lecz są już poza naszym zasięgiem.  ", (byte) 0);
                        }
                    }
                    checkCoalition();
                    break;
                case 48:

                    game.regionColorIndex[43] = 0;
                    game.removeSelectable(43);
                    game.activateArrow(42, 43);
                    game.addMessage("Po ponad pięćdziesięciu latach strasznych ciemnych czasów na placu św. Piotra znowu rozbrzmiewa język polski. Przestraszenie Rzymianie masowo przemieniają lokalne pizzerie na bigoserie.", (byte) 12);

                    // Level 48 has no prize check; none of cases 45 to 47 lists it as a sibling.
                    checkCoalition();
                    break;
            }
        }

        /*** Ukraina ***/
        public final void applyUkraineEvent(int level, boolean silent) {
            // Applies a won level in 49..57. Every case first arms the French front if
            // countRegions(4) is 0 and region 37 holds 3. Level 51 opens four regions and rolls
            // the mine prize over levels 52 to 55; level 53 leads on to region 6 (level 56), and
            // 56 to region 1 (level 57).
            switch (level) {
                case 49:
                    // This test reads only the Italian count and region 37, neither of which any
                    // Ukraine case changes. So it gives the same result before or after the region
                    // update below.
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    // Winning region 17 opens regions 16 (level 50) and 15 (level 51).
                    game.regionColorIndex[17] = 0;
                    game.removeSelectable(17);
                    game.activateArrow(27, 17);
                    game.addMessage("Na Ukrainie słychać coraz donosniejsze głosy rewizjonistów pragnących powrotu wielkiej Rosji. Czas to uciąć. Nie będzie już żadnych pomarańczowych, niebieskawych czy seledynowych rewolucji. Pokazujesz Ukraińcom kto jest gwarantem pokoju w Europie. ", (byte) 12);
                    game.addArrow(17, 16);
                    game.addArrow(17, 15);
                    game.addSelectable(15, 51);
                    game.addSelectable(16, 50);
                    break;
                case 50:
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    game.regionColorIndex[16] = 0;
                    game.removeSelectable(16);
                    game.activateArrow(17, 16);
                    game.addMessage("Każde wojsko potrzebuje wypoczynku, Twoje również. Wykupujesz im najlepsze wczasy nad Morzem Czarnym, jedynie dojazd muszą załatwić na własną rękę!", (byte) 12);
                    // The whole-east message appears when countRegions(19) returns 0. Cases 50,
                    // 52, 54, 55 and 57 check this; cases 49, 51, 53 and 56 do not.
                    if (game.countRegions(19) == 0) {
                        game.addMessage("Podbijasz Ukrainę. Cała wschodnia Europa jest Twoja!      ", (byte) 0);
                    }
                    break;
                case 51:
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    game.regionColorIndex[15] = 0;
                    game.removeSelectable(15);
                    game.activateArrow(17, 15);
                    game.addMessage("W jednej z licznych potyczek ważną rolę odegrali ofiarni traktorzyści z Podlasia na swoich wiernych Ursusach. Z wdzięczności ofiarujesz im żyzne ukraińskie ziemie. ", (byte) 12);
                    // Region 15 fans out to regions 12, 7, 13 and 14, paired with levels 52, 53,
                    // 54 and 55, the four mine candidates.
                    game.addArrow(15, 12);
                    game.addArrow(15, 7);
                    game.addArrow(15, 13);
                    game.addArrow(15, 14);
                    game.addSelectable(12, 52);
                    game.addSelectable(7, 53);
                    game.addSelectable(13, 54);
                    game.addSelectable(14, 55);
                    // Cases 52, 53, 54 and 55 compare variant with 0, 1, 2 and 3. With silent set,
                    // nothing is re-rolled or asked.
                    if (silent == false) {
                        game.variant = (byte) TankGame.randomInt(4);
                        game.addMessage("Wywiad donosi o istnieniu kopalni w pobliskich regionach, w której wydobywa się minerał zwiekszający siłę materiałów wybuchowych. Ukraińcy dobrze zaminowali kopalnię i tylko błyskawiczny atak może pozwolić na jej przejęcie i uruchomienie produkcji amunicji.  Chcesz skorzystać z naszej siatki szpiegowskiej i dowiedzieć się gdzie znajduje się ta kopalnia?", (byte) 3);
                    }
                    break;
                case 52:
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    game.regionColorIndex[12] = 0;
                    game.removeSelectable(12);
                    game.activateArrow(15, 12);
                    game.addMessage("Sprytny atak na lewo od Kurska dał Ci dostęp do bardzo ważnego surowca - wzbogaconego uranu. Teraz można powiedzieć, że Twoja kampania będzie toczyła się w iście kosmicznym tempie!", (byte) 12);
                    // The mine prize comes only when none of the other candidate levels (53, 54,
                    // 55) has progress and variant is 0 or silent is set. The prize is weapon 30
                    // or, if the player already has it, 150000 money.
                    if (WarMapScreen.regionProgress[53] == 0 && WarMapScreen.regionProgress[54] == 0 && WarMapScreen.regionProgress[55] == 0) {
                        if (game.variant == 0 || silent) {
                            if (TankGame.profileData.findWeapon(30) < 0) {
                                game.addMessage("Przejąłeś kopalnie i błyskawicznie uruchomiłeś produkcję nowej amunicji, która zadaje większe obrażenia wrogom.  ", (byte) 10);
                                TankGame.profileData.addWeapon(30, 1);
                            } else {
                                game.addMessage("Brawo! Odnalazłeś i przejąłeś poszukiwaną kopalnię. W nagrodę otrzymujesz premię specjalną:  " + 150000 + "zł", (byte) 4);
                                TankGame.profileData.money += 150000;
                            }
                        } else {
                            game.addMessage("Niestety skierowałeś natarcie w niewłasciwą stronę. Kopalnia została wysadzona i ślad po jej pracownikach zaginął. Teraz minie wiele miesiecy nim odnajdziemy to miejsce i uruchomimy wydobycie.  ", (byte) 0);
                        }
                    }

                    if (game.countRegions(19) == 0) {
                        game.addMessage("Podbijasz Ukrainę. Cała wschodnia Europa jest Twoja!      ", (byte) 0);
                    }
                    break;
                case 53:
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    game.regionColorIndex[7] = 0;
                    game.removeSelectable(7);
                    game.activateArrow(15, 7);
                    game.addMessage("Kolejny ważny punkt na mapie zdobyty. Jak wiadomo każdy czołg potrzebuje być chłodzony, jak wiadomo najlepszy do tego jest spirytus i, jak wiadomo, najlepszy spirytus jest w rosyjskich kopalniach. ", (byte) 12);
                    if (WarMapScreen.regionProgress[52] == 0 && WarMapScreen.regionProgress[54] == 0 && WarMapScreen.regionProgress[55] == 0) {
                        if (game.variant == 1 || silent) {
                            if (TankGame.profileData.findWeapon(30) < 0) {
                                game.addMessage("Przejąłeś kopalnie i błyskawicznie uruchomiłeś produkcję nowej amunicji, która zadaje większe obrażenia wrogom.  ", (byte) 10);
                                TankGame.profileData.addWeapon(30, 1);
                            } else {
                                game.addMessage("Brawo! Odnalazłeś i przejąłeś poszukiwaną kopalnię. W nagrodę otrzymujesz premię specjalną:  " + 150000 + "zł", (byte) 4);
                                TankGame.profileData.money += 150000;
                            }
                        } else {
                            game.addMessage("Niestety skierowałeś natarcie w niewłasciwą stronę. Kopalnia została wysadzona i ślad po jej pracownikach zaginął. Teraz minie wiele miesiecy nim odnajdziemy to miejsce i uruchomimy wydobycie.  ", (byte) 0);
                        }
                    }
                    // Region 7 goes on to region 6 at level 56, whatever happened with the prize.
                    game.addArrow(7, 6);
                    game.addSelectable(6, 56);
                    break;
                case 54:
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    game.regionColorIndex[13] = 0;
                    game.removeSelectable(13);
                    game.activateArrow(15, 13);
                    game.addMessage("Wprowadzenie nowej waluty w Nowym Wielkim Państwie Polskim wywołuje kryzys na rynku miedzi - brakuje monet. Na szczęście doskonałym taktycznym posunięciem likwidujesz tę drobną przeszkodę w drodzę do harmonijnego rozwoju kraju. ", (byte) 12);
                    if (WarMapScreen.regionProgress[53] == 0 && WarMapScreen.regionProgress[52] == 0 && WarMapScreen.regionProgress[55] == 0) {
                        if (game.variant == 2 || silent) {
                            if (TankGame.profileData.findWeapon(30) < 0) {
                                game.addMessage("Przejąłeś kopalnie i błyskawicznie uruchomiłeś produkcję nowej amunicji, która zadaje większe obrażenia wrogom.  ", (byte) 10);
                                TankGame.profileData.addWeapon(30, 1);
                            } else {
                                game.addMessage("Brawo! Odnalazłeś i przejąłeś poszukiwaną kopalnię. W nagrodę otrzymujesz premię specjalną:  " + 150000 + "zł", (byte) 4);
                                TankGame.profileData.money += 150000;
                            }
                        } else {
                            game.addMessage("Niestety skierowałeś natarcie w niewłasciwą stronę. Kopalnia została wysadzona i ślad po jej pracownikach zaginął. Teraz minie wiele miesiecy nim odnajdziemy to miejsce i uruchomimy wydobycie.  ", (byte) 0);
                        }
                    }
                    if (game.countRegions(19) == 0) {
                        game.addMessage("Podbijasz Ukrainę. Cała wschodnia Europa jest Twoja!      ", (byte) 0);
                    }
                    break;
                case 55:
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    game.regionColorIndex[14] = 0;
                    game.removeSelectable(14);
                    game.activateArrow(15, 14);
                    game.addMessage("Podbój Wschodu nie mógłby zakończyć się bez tego ważnego regionu. ", (byte) 12);
                    if (WarMapScreen.regionProgress[53] == 0 && WarMapScreen.regionProgress[54] == 0 && WarMapScreen.regionProgress[52] == 0) {
                        if (game.variant == 3 || silent) {
                            if (TankGame.profileData.findWeapon(30) < 0) {
                                game.addMessage("Przejąłeś kopalnie i błyskawicznie uruchomiłeś produkcję nowej amunicji, która zadaje większe obrażenia wrogom.  ", (byte) 10);
                                TankGame.profileData.addWeapon(30, 1);
                            } else {
                                game.addMessage("Brawo! Odnalazłeś i przejąłeś poszukiwaną kopalnię. W nagrodę otrzymujesz premię specjalną:  " + 150000 + "zł", (byte) 4);
                                TankGame.profileData.money += 150000;
                            }
                        } else {
                            game.addMessage("Niestety skierowałeś natarcie w niewłasciwą stronę. Kopalnia została wysadzona i ślad po jej pracownikach zaginął. Teraz minie wiele miesiecy nim odnajdziemy to miejsce i uruchomimy wydobycie.  ", (byte) 0);
                        }
                    }

                    if (game.countRegions(19) == 0) {
                        game.addMessage("Podbijasz Ukrainę. Cała wschodnia Europa jest Twoja!      ", (byte) 0);
                    }
                    break;
                case 56:
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    game.regionColorIndex[6] = 0;
                    game.removeSelectable(6);
                    game.activateArrow(7, 6);
                    game.addMessage("Nieliczni pozostali przy życiu przywódcy wschodni zostali wygonieni przez Ciebie daleko za Ural. Zostaną tam już prawdopodobnie na zawsze, nigdy nie uda im się odbudować dawnej potęgi. ", (byte) 12);
                    // Winning region 6 opens region 1 at level 57, the last Ukraine step.
                    game.addArrow(6, 1);
                    game.addSelectable(1, 57);
                    break;
                case 57:
                    if (game.countRegions(4) == 0 && game.regionColorIndex[37] == 3) {
                        game.frenchOffensiveStarts = true;
                    }
                    game.regionColorIndex[1] = 0;
                    game.removeSelectable(1);
                    game.activateArrow(6, 1);
                    game.addMessage("Spełniły się marzenia wielu pokoleń Polaków. Białoczerwona sprawiedliwość zapanowała aż po stepy akermańskie. Już nigdy nikt nikogo nie wywiezie na Sybir z Polski, bo teraz Sybir jest w Polsce!", (byte) 12);
                    if (game.countRegions(19) == 0) {
                        game.addMessage("Podbijasz Ukrainę. Cała wschodnia Europa jest Twoja!      ", (byte) 0);
                    }
                    break;
            }
        }

        /*** Francuski wjazd ***/
        public final void applyFranceEvent(int level, boolean silent) {
            // Applies a won level in 58..76. Level 58 arms France; 59 and 60 clear regions 35 and
            // 36, and 60 opens region 37 at level 73. Levels 61 to 72 win back regions the French
            // front took, 73 ends the French offensive and rolls a two-way prize, and 76 needs
            // rank 12. Every case except 76 ends with checkEndgame.
            switch (level) {
                case 58:
                    // Sets the French Starts flag unconditionally, unlike the Ukraine cases. The
                    // front still only starts capturing on a later updateFronts call.
                    game.frenchOffensiveStarts = true;
                    game.regionColorIndex[32] = 0;
                    game.removeSelectable(32);
                    game.activateArrow(31, 32);
                    game.addMessage("Gnuśni Francuzi byli tak pewni swojego zwycięstwa... Teraz mogą być pewni kolejnych porażek! Kolejne uciskane narody europejskie ślą do Ciebie uniżone petycje. Wszyscy mają dosyć bagietek i żabich udek!", (byte) 12);
                    // Opens region 35 at level 59 and region 36 at level 60.
                    game.addArrow(32, 35);
                    game.addSelectable(35, 59);
                    game.addArrow(32, 36);
                    game.addSelectable(36, 60);
                    checkEndgame();
                    break;
                case 59:
                    game.regionColorIndex[35] = 0;
                    game.removeSelectable(35);
                    game.activateArrow(32, 35);
                    game.addMessage("Król Danii jest Ci bardzo wdzięczny za uratowanie kraju od francuskiej okupacji (trochę mniej wdzięczny jest za zniszczenie wałów przeciwpowodziowych). Ofiarował Ci nawet rękę swojej córki, ale powiedziękowałeś grzecznie, mówiąc, że masz już starszego brata. ", (byte) 12);
                    checkEndgame();
                    break;
                case 60:
                    game.regionColorIndex[36] = 0;
                    game.removeSelectable(36);
                    game.activateArrow(32, 36);
                    game.addMessage("Jeszcze nie ostygły dobrze Twoje działa po ostatniej bitwie, a tutaj zanim się obejrzałeś to zająłeś Belgię i Holandię. Musisz szybko stąd ruszać, zanim Twoi żołnierze dostrzegą urok coffee shopów i dzielnicy czerwonych latarni!", (byte) 12);
                    game.addArrow(36, 37);
                    game.addSelectable(37, 73);
                    checkEndgame();
                    break;
                case 61:
                    // Cases 61, 62, 65 and 72 open nothing further. Cases 63, 64 and 66 to 71 each
                    // open the next region along a chain (20→22, 21→20, 34→41, 41→42, 42→43,
                    // 43→44, 44→45, 45→46), but only while that region is not already at 0.
                    game.regionColorIndex[19] = 0;
                    game.removeSelectable(19);
                    game.addMessage("Bułgarzy wiwatują na Twoją cześć, Twój wielki 40-metrowy pomnik zostaje odsłonięty w centrum Sofii, która za czasów francuskich przemianowana była na Sofieee", (byte) 12);
                    game.activateArrow(18, 19);
                    checkEndgame();
                    break;
                case 62:
                    game.regionColorIndex[22] = 0;
                    game.removeSelectable(22);
                    game.addMessage("Ciężka potyczka pod Termopilami. Zaledwie trzystu Francuzów w rajtuzach broniło zaciekle swoich pozycji. Na szczęście udało Ci się zajść ich od tyłu i szala zwycięstwa przechyliła się na Twoją stronę", (byte) 12);
                    game.activateArrow(20, 22);
                    checkEndgame();
                    break;
                case 63:
                    game.regionColorIndex[20] = 0;
                    game.removeSelectable(20);
                    game.addMessage("Odzyskujesz panowanie w tej części Europy, spanikowani Francuzi rzucają się wpław przez Morze Adriatyckie. ", (byte) 12);
                    game.activateArrow(21, 20);
                    // The test is != 0, the opposite of the offensives: region 22 is opened at
                    // level 62 only if the French still hold it. If region 22 is already 0, no
                    // entry is created for it.
                    if (game.regionColorIndex[22] != 0) {
                        game.addArrow(20, 22);
                        game.addSelectable(22, 62);
                    }
                    checkEndgame();
                    break;
                case 64:
                    game.regionColorIndex[21] = 0;
                    game.removeSelectable(21);
                    game.addMessage("Jugosławia pod panowaniem francuskim była pełna konfliktów, odezwały się podziały etniczne, ponownie próbowano dokonać podziału kraju. Na szczęście Twoje czołgi i Twoje hasło: Jugosławia jest najważniejsza - z powrotem scaliły kraj i naród. ", (byte) 12);
                    game.activateArrow(18, 21);
                    if (game.regionColorIndex[20] != 0) {
                        game.addSelectable(20, 63);
                        game.addArrow(21, 20);
                    }
                    checkEndgame();
                    break;
                case 65:
                    game.regionColorIndex[30] = 0;
                    game.removeSelectable(30);
                    game.addMessage("Decydująca bitwa miała miejsce nad jeziorem Balaton, który teraz na cześć narodu, który ruszył na ratunek bratankom nazywany jest Polotonem.", (byte) 12);
                    game.activateArrow(18, 30);
                    checkEndgame();
                    break;
                case 66:
                    game.regionColorIndex[34] = 0;
                    game.removeSelectable(34);
                    game.addMessage("Historia lubi się powtarzać, kolejny raz polska armia musi iść na odsiecz pod Wiedniem i kolejny raz nie zawodzi. Już tylko kilka kroków zostało do francuskiej porażki!", (byte) 12);
                    game.activateArrow(29, 34);
                    if (game.regionColorIndex[41] != 0) {
                        game.addArrow(34, 41);
                        game.addSelectable(41, 67);
                    }
                    checkEndgame();
                    break;
                case 67:
                    game.regionColorIndex[41] = 0;
                    game.removeSelectable(41);
                    game.addMessage("Jeszcze nigdy tak niewielu nie zrobiło tak wiele dla tak wielu. Verona znowu jest wolnym regionem i może cieszyć się nieskrępowanym zapachem smażonych schabowych i kartofelków z zasmażką", (byte) 12);
                    game.activateArrow(34, 41);
                    if (game.regionColorIndex[42] != 0) {
                        game.addArrow(41, 42);
                        game.addSelectable(42, 68);
                    }
                    checkEndgame();
                    break;
                case 68:
                    game.regionColorIndex[42] = 0;
                    game.removeSelectable(42);
                    game.addMessage("Odwieczny konflik włosko-francuski o pierwszeństwo w makaronach, serach i winach nie służył okupacji tego regionu. Zniszczone plantacje, podeptane winnice. Włosi ochoczo wcielają się do polskiej armii szukając zadośćuczynienia swoim krzywdom. ", (byte) 12);
                    game.activateArrow(41, 42);
                    if (game.regionColorIndex[43] != 0) {
                        game.addArrow(42, 43);
                        game.addSelectable(43, 69);
                    }
                    checkEndgame();
                    break;
                case 69:
                    game.regionColorIndex[43] = 0;
                    game.removeSelectable(43);
                    game.addMessage("Uciemiężony papież osobiście wita Cię na prywatnej audiencji w Watykanie. Otrzymujesz błogosławieństwo na dalszą walkę o sprawiedliwość i boski porządek oraz panowanie Króla Polski od Atlantyku aż po Bajkał. ", (byte) 12);
                    game.activateArrow(42, 43);
                    if (game.regionColorIndex[44] != 0) {
                        game.addArrow(43, 44);
                        game.addSelectable(44, 70);
                    }
                    checkEndgame();
                    break;
                case 70:
                    game.regionColorIndex[44] = 0;
                    game.removeSelectable(44);
                    game.addMessage("To była właściwie formalność. Resztki francuskiej armii przeprawiają się do Tunezji, ale i tam nie mają czego szukać, wszyscy wiedzą, że Kartagina musi zostać zburzona!", (byte) 12);
                    game.activateArrow(43, 44);
                    if (game.regionColorIndex[45] != 0) {
                        game.addArrow(44, 45);
                        game.addSelectable(45, 71);
                    }
                    checkEndgame();
                    break;
                case 71:
                    game.regionColorIndex[45] = 0;
                    game.removeSelectable(45);
                    game.addMessage("Panowanie w basenie Morza Śródziemnego jest bardzo ważne z punktu taktycznego. Zdobycie Sardynii znacznie utrudnia wrogowi dostarczanie zaopatrzenia z terenów Afryki Północnej. ", (byte) 12);
                    game.activateArrow(44, 45);
                    if (game.regionColorIndex[46] != 0) {
                        game.addArrow(45, 46);
                        game.addSelectable(46, 72);
                    }
                    checkEndgame();
                    break;
                case 72:
                    game.regionColorIndex[46] = 0;
                    game.removeSelectable(46);
                    game.addMessage("Właściwie nie wiesz po co zdobywasz tę malutką wysepkę po raz wtóry, ale przecież w końcu porządek musi być i nie warto zostawiać Francuzom chociaż cienia nadziei na niepodległość!", (byte) 12);
                    game.activateArrow(45, 46);
                    checkEndgame();
                    break;
                case 73:
                    game.regionColorIndex[37] = 0;
                    game.removeSelectable(37);
                    game.addMessage("Gratulacje. Dzięki doskonałej pracy wywiadowczej dobrze wiedziałeś gdzie uderzyć, by zlikwidować dowództwo francuskiej armii na Europę południową.  ", (byte) 12);
                    game.activateArrow(36, 37);
                    // Repeats the French arrow activations from updateFronts, including the checks
                    // of regions 41, 42, 21 and 20 for 3, before frenchOffensive is cleared.
                    if (game.regionColorIndex[41] == 3) {
                        game.activateArrow(41, 42);
                    }
                    if (game.regionColorIndex[42] == 3) {
                        game.activateArrow(42, 43);
                    }

                    game.activateArrow(37, 46);
                    game.activateArrow(37, 41);
                    game.activateArrow(46, 45);
                    game.activateArrow(45, 44);
                    game.activateArrow(41, 34);
                    game.activateArrow(34, 30);

                    game.activateArrow(34, 21);
                    if (game.regionColorIndex[21] == 3) {
                        game.activateArrow(21, 20);
                    }

                    if (game.regionColorIndex[20] == 3) {
                        game.activateArrow(20, 22);
                    }

                    game.activateArrow(20, 19);

                    game.frenchOffensive = false;
                    // Opens regions 38 (level 74) and 39 (level 75), the two candidates for the
                    // armour prize.
                    game.addArrow(37, 38);
                    game.addSelectable(38, 74);
                    game.addArrow(37, 39);
                    game.addSelectable(39, 75);
                    checkEndgame();
                    // Case 74 wins the prize with variant 0 and case 75 with variant 1. With
                    // silent set, the roll and the question are skipped.
                    if (silent == false) {
                        game.variant = (byte) TankGame.randomInt(2);
                        game.addMessage("Legenda opowiadana miedzy żołnierzami głosi, że Niemcom udało się opracowac całkowicie bezpieczny pancerz. Wywiad nie odnalazł jednak tego typu uzbrojenia na podbitym terytorium. W opowieści tej jest jednak ziarno prawdy. Franzuci zdobyli ich prototypowy pancerz i ukryli gdzieś na swoim terenie. Spiesz się - jeżeli chcesz ich złapać! Szybko zacierają slady i skierowanie poszukiwań w niewłaściwe rejony może urwać trop na wiele miesięcy lub nawet lat. Chcesz wysłać najlepszych szpiegów, aby namierzyli ten pancerz?", (byte) 3);
                    }
                    break;
                case 74:
                    game.regionColorIndex[38] = 0;
                    game.removeSelectable(38);
                    game.addMessage("Wieża Eiffla przewrócona! Moulin Rouge zdemolowane! Na placu Piggalle jak zwykle najlepsze kasztany... Francuzi zadziwiająco grzecznie przyjmują polskie panowanie. ", (byte) 12);
                    game.activateArrow(37, 38);
                    // The prize is only considered while level 75 has no progress, so only the
                    // first of levels 74 and 75 to be won can carry it. The prize is weapon 25 or,
                    // if the player already has it, 175000 money.
                    if (WarMapScreen.regionProgress[75] == 0) {
                        if (game.variant == 0 || silent) {
                            if (TankGame.profileData.findWeapon(25) < 0) {
                                game.addMessage("Brawo. Twoja błyskwiczna akcja zaowocowałą przejeciem efektów prac nad nowym pancerzem. W nagrodę twój czołg został wyposażony w taki prototypowy typ pancerza   ", (byte) 11);
                                TankGame.profileData.addWeapon(25, 1);
                            } else {
                                game.addMessage("Twoja błyskawiczna akcja zaowocowała przejęciem efektów prac nad nowym pancerzem. W nagrode otrzymujesz premię specjalną:  " + 175000 + "zł", (byte) 4);
                                TankGame.profileData.money += 175000;
                            }
                        } else {
                            game.addMessage("Twoje poszukiwania poszły niewłaściwym tropem. Nic tu nie ma! Ślad się urwał na wiele miesięcy bądź lat.  ", (byte) 0);
                        }
                    }

                    checkEndgame();
                    break;
                case 75:
                    game.regionColorIndex[39] = 0;
                    game.removeSelectable(39);
                    game.addMessage("Chciałeś zasmakować w Beaujolais nouveau - niestety okazało się bardziej wytrawne niż sok z najbardziej przekiszonych ogórków. Dlatego rozkazujesz zniszczyć wszystkie winnice i zacząć sadzić dobry polski chmiel!", (byte) 12);
                    game.activateArrow(37, 39);
                    if (WarMapScreen.regionProgress[74] == 0) {
                        if (game.variant == 1 || silent) {
                            // The test is findWeapon >= 0 with the branches swapped compared with
                            // case 74, which gives the same outcome: money for an owned weapon,
                            // the weapon otherwise.
                            if (TankGame.profileData.findWeapon(25) >= 0) {
                                game.addMessage("Twoja błyskawiczna akcja zaowocowała przejęciem efektów prac nad nowym pancerzem. W nagrode otrzymujesz premię specjalną:  " + 175000 + "zł", (byte) 4);
                                TankGame.profileData.money += 175000;
                            } else {
                                game.addMessage("Brawo. Twoja błyskwiczna akcja zaowocowałą przejeciem efektów prac nad nowym pancerzem. W nagrodę twój czołg został wyposażony w taki prototypowy typ pancerza   ", (byte) 11);
                                TankGame.profileData.addWeapon(25, 1);
                            }
                        } else {
                            game.addMessage("Twoje poszukiwania poszły niewłaściwym tropem. Nic tu nie ma! Ślad się urwał na wiele miesięcy bądź lat.  ", (byte) 0);
                        }
                    }
                    checkEndgame();
                    break;
                case 76:
                     // Below rank 12, the break leaves region 40 and its entry as they are. This
                     // case also skips checkEndgame.
                     if (Profile.rank < 12) {
                        game.addMessage("Bitwę wygrywasz, jednak Francuzi nie odpuszczają, ich ogniska oporu rozwijają się błyskawicznie. Bez epoletów pułkownika nie dasz rady poprowadzić swoich wojsk do pełnego zwycięstwa. ", (byte) 0);
                        break;
                    }
                    game.regionColorIndex[40] = 0;
                    game.removeSelectable(40);
                    game.addMessage("Nie wierzyli, gdy mówiliśmy im, że opór jest bezcelowy. Teraz już wiedzą, że to była najprawdziwsza prawda i oczywista oczywistość. To historyczny moment, dzisiaj około piątej nad ranem ostatnia francuska piekarnia wyprodukowała ostatnią francuską bagietkę...", (byte) 12);
                    game.activateArrow(39, 40);
                    // From rank 12 up, clearing region 40 opens region 47 at level 77.
                    game.addArrow(40, 47);
                    game.addSelectable(47, 77);
                    break;
            }
        }

    // arctan as the first 40 terms of its Taylor series, which converges for |value| <= 1 only:
    // beyond that arctan(value) = +-pi/2 - arctan(1/value)
    private static float arctanSeries(double value) {
        // At most one level of recursion, since 1/value has magnitude below 1 whenever |value| >
        // 1. Example: value 2 gives pi/2 − arctan(0.5) ≈ 1.5708 − 0.4636 = 1.1071. For an infinite
        // value, 1/value is 0, so the result is ±pi/2. NaN fails both comparisons, goes through
        // the loop and comes back as NaN.
        if (value > 1 || value < -1) {
            return (float) ((value > 0 ? Math.PI : -Math.PI) / 2 - arctanSeries(1 / value));
        }
        double sum = 0.0;
        double x = value;
        double x2 = x * x;
        double xPower = x;

        // xPower holds value^(2n+1): the first pass keeps x as it is and every later pass
        // multiplies by x². Even n adds the term and odd n subtracts it. At |value| = 1 the terms
        // shrink only as 1/(2n+1), so after 40 terms the error can reach the next term, 1/81 ≈
        // 0.012. At 0.5 the next term is 0.5^81/81, far below float precision.
        for (int n = 0; n < 40; n++) {
            if (n > 0) {
                xPower *= x2;
            }
            if (n % 2 == 0) {
                sum += xPower / (2 * n + 1);
            } else {
                sum -= xPower / (2 * n + 1);
            }
        }
        // The sum is built in double and narrowed to float only here, so rounding doesn't build up
        // over the 40 terms.
        return (float) sum;
    }

    public static float arcsin(float x) {
        // Uses arcsin(x) = arctan(x / √(1 − x²)). Example: x = 0.5 gives 0.5 / 0.866 ≈ 0.577 and
        // arctan ≈ 0.5236 (pi/6). At x = 1 the double division gives +infinity, which arctanSeries
        // turns into pi/2. For |x| > 1 the square root is NaN, and so is the result.
        return arctanSeries(x / Math.sqrt(1 - x * x));
    }

    public static float arccos(float x) {
        // Uses arccos(x) = pi/2 − arcsin(x), written as arctan(−x / √(1 − x²)) + pi/2. Example: x
        // = 0.5 gives arctan(−0.577) ≈ −0.5236, plus 1.5708, which is ≈ 1.0472 (pi/3). At x = 1
        // the division gives −infinity, so the result is −pi/2 + pi/2 = 0; at x = −1 it is pi.
        return arctanSeries(-x / Math.sqrt(1 - x * x)) + (float) Math.PI / 2;
    }

}
