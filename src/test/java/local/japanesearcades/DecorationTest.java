/*
 * Binds each JUnit test to one static game-test method, which it passes as a method reference to
 * GameTestRun.run. Nothing is asserted here, so whether a test passes or fails depends on the
 * referenced method. The first eight tests cover one main behaviour for each decoration kind. The
 * groups after them add edge cases for the same kinds, mostly drawn from the same game-test
 * classes. Method references are resolved at compile time, so renaming or removing a referenced
 * game-test method breaks this file's build rather than quietly dropping a test.
 */
package local.japanesearcades;

import org.junit.jupiter.api.Test;

/** Figures, shelves, the display box, cutouts, the plush, glow sticks and posters, run on the stand-in from the mod's start. */
class DecorationTest {
    // ---- the eight jobs ----

    @Test void mobFiguresPlaceFacingThePlayerAndBreakIntoTheirCurrentFormOnce() { GameTestRun.run(MobFigureGameTests::mobCollectiblesPlaceRotateAndDropTheirCurrentFormInEveryFacing); }

    /**
     * ArcadeFigureGameTests also backs the creative-removal test further down, so a change in that
     * class can fail both tests at once.
     */
    @Test void prizeFiguresPlaceFacingThePlayerAndBreakIntoOneItem() { GameTestRun.run(ArcadeFigureGameTests::bothFiguresPlaceRotateAndDropExactlyOneInEveryFacing); }

    /**
     * FigureShelfGameTests backs this test and six more below it. One faulty helper shared inside
     * that class will show up as several failing shelf tests at the same time.
     */
    @Test void figureShelvesOpenTheirMenuKeepFiguresAndDropThemOnceWhenBrokenOrUnsupported() { GameTestRun.run(FigureShelfGameTests::shelfBreakAndSupportLossDropContentsExactlyOnce); }

    /**
     * CustomDisplayBoxGameTests supplies this test and all seven display box tests below, so a
     * change there touches every display box check in this file.
     */
    @Test void customDisplayBoxTogglesTakesOutAndRefills() { GameTestRun.run(CustomDisplayBoxGameTests::customDisplayBoxTogglePreservesItemsAndSurvivesUnpackingAndRefillingInEveryFacing); }

    /**
     * CardboardCutoutGameTests backs this test and the five cutout tests below.
     */
    @Test void cardboardCutoutsPlaceTwoHighWithTheirRotationAndEitherHalfDropsOne() { GameTestRun.run(CardboardCutoutGameTests::cardboardCutoutsQuantizeAllSixteenYawsAndBreakingEitherHalfReturnsOnePrize); }

    /**
     * SleepingFoxPlushGameTests backs this test and the four plush tests below.
     */
    @Test void sleepingFoxPlushPlacesItsFourPartsAndAnyPartDropsOne() { GameTestRun.run(SleepingFoxPlushGameTests::foxPlacesSavesAndBreaksEachSectionInEveryFacing); }

    /**
     * GlowStickGameTests backs this test and the three glow stick tests below.
     */
    @Test void glowSticksMountOnFloorsAndWallsAndDropOnce() { GameTestRun.run(GlowStickGameTests::bothHandsMountEachColorOnFloorsAndWallsAndDropExactlyOnce); }

    /**
     * ArcadePosterGameTests backs this test and three of the poster tests below. The Wacca poster
     * test draws on its own class, WaccaPosterGameTests, so the poster tests span two classes.
     */
    @Test void arcadePostersPlaceTheirVariantAndGiveTheItemBack() { GameTestRun.run(ArcadePosterGameTests::everyArtworkKeepsItsDimensionsPickAndDropAfterReloadOnAllFacings); }

    // ---- mob figures: boxing rules and rollback ----

    @Test void placedMobBoxesOpenAndRepackOnlyWithTheirOwnMob() { GameTestRun.run(MobFigureGameTests::placedMobBoxesOpenRepackAndRejectMismatchesWithoutChangingNeighbors); }

    /**
     * Like the placed-box test above and both rollback tests below, this draws on
     * MobFigureGameTests, the same class as the first job test. That makes five tests depend on
     * one class.
     */
    @Test void heldMobBoxesOpenOnlyWhenSneaking() { GameTestRun.run(MobFigureGameTests::heldMobBoxesRequireSneakingAndReturnBothPartsInEitherHandAndGameMode); }

    /**
     * The JUnit name speaks only of a veto, while the referenced name also mentions substituted
     * drops. Only the referenced method's body shows which cases are really checked.
     */
    @Test void placedMobBoxRollsBackWhenTheFigureDropIsVetoed() { GameTestRun.run(MobFigureGameTests::placedMobBoxOverflowRollsBackCanceledOrSubstitutedFigureDrops); }

    @Test void heldMobBoxRollsBackWhenTheSecondDropIsVetoed() { GameTestRun.run(MobFigureGameTests::heldMobBoxOverflowRollsBackBothOutputsWhenTheSecondDropIsVetoed); }

    // ---- prize figures ----

    @Test void creativeRemovalOfAPrizeFigureDropsNothingAndLeavesTheNeighbour() { GameTestRun.run(ArcadeFigureGameTests::adjacentFiguresRemainIndependentWhenCreativePlayersRemoveEitherOne); }

    // ---- figure shelves ----

    @Test void shelvesRefuseItemsThatAreNotCollectibles() { GameTestRun.run(FigureShelfGameTests::shelfMenusAcceptEveryCollectibleAndRejectOtherItems); }

    @Test void shelfCellsTakeOneItemAndOverflowStaysWithThePlayer() { GameTestRun.run(FigureShelfGameTests::shelfMenuMovesOnePerCellAndRetainsOverflowInBothGameModes); }

    @Test void shelfContentsSurviveSaveAndClientUpdate() { GameTestRun.run(FigureShelfGameTests::shelfComponentsRoundTripInSaveAndClientUpdates); }

    @Test void shelfKeepsVetoedDropsForRecoveryWithoutDuplicating() { GameTestRun.run(FigureShelfGameTests::shelfRecoveryRetainsCanceledDropsWithoutDuplicatingOnRetry); }

    @Test void staleShelfMenusCannotTouchTheContents() { GameTestRun.run(FigureShelfGameTests::staleShelfMenusCannotMutateRemovedOrUnreachableDisplays); }

    @Test void deadViewerDropsTheCursorStackButNotTheShelfContents() { GameTestRun.run(FigureShelfGameTests::deathAndRemovedViewersKeepShelfAndCursorItemsSeparate); }

    // ---- custom display box ----

    @Test void displayBoxTakesOneItemAndRefusesASecond() { GameTestRun.run(CustomDisplayBoxGameTests::customDisplayBoxPreservesOneArbitraryItemAndRetainsItsIdentityAfterUnpacking); }

    /**
     * The JUnit name lists distance as a reason for refusal, but the referenced method's name does
     * not mention it. Read the referenced body before relying on either name.
     */
    @Test void displayBoxRefusesUnauthorisedOrDistantOrNonEmptyHandToggles() { GameTestRun.run(CustomDisplayBoxGameTests::customDisplayBoxRejectsUnauthorizedOrNonemptyHandOrientationChanges); }

    @Test void displayBoxDataSurvivesSaveLootAndReplacement() { GameTestRun.run(CustomDisplayBoxGameTests::customDisplayBoxContentsAndRetainedIdentitySurviveSaveLootAndReplacementInEveryFacing); }

    @Test void creativeBreakOfADisplayBoxKeepsItsItemOnce() { GameTestRun.run(CustomDisplayBoxGameTests::creativeBreakingPreservesStoredDisplayItemsWithoutDuplicatingEmptyCases); }

    @Test void heldDisplayBoxOpensIntoItsItemAndAnEmptyBox() { GameTestRun.run(CustomDisplayBoxGameTests::heldCustomDisplayBoxesOpenOnePreservingOuterAndInnerComponentsInBothHands); }

    @Test void placedDisplayBoxKeepsItsItemWhenTheDropIsVetoed() { GameTestRun.run(CustomDisplayBoxGameTests::customDisplayBoxCanceledOrSubstitutedOverflowKeepsTheExactPlacedPayload); }

    @Test void heldDisplayBoxRollsBackWhenTheEmptyBoxCannotBeReturned() { GameTestRun.run(CustomDisplayBoxGameTests::heldCustomDisplayBoxRollsBackBothOutputsIfReturningTheEmptyCaseFails); }

    // ---- cardboard cutouts ----

    @Test void cutoutsRefuseBlockedUnsupportedOrTooHighPlacement() { GameTestRun.run(CardboardCutoutGameTests::cardboardCutoutsRefuseBlockedUnsupportedAndTooHighPlacementsWithoutConsumingThePrize); }

    @Test void creativeRemovalOfACutoutHalfDropsNothingAndLeavesTheNeighbour() { GameTestRun.run(CardboardCutoutGameTests::cardboardCutoutsCreativeRemovalOfEitherHalfKeepsAnAdjacentCutoutIntact); }

    @Test void cutoutLosingItsSupportDropsOnePrize() { GameTestRun.run(CardboardCutoutGameTests::cardboardCutoutsSupportLossDropsOnePrizeAndPreservesAdjacentAndReplacementBlocks); }

    @Test void cutoutHalvesStayTogetherThroughRotationMirrorAndSave() { GameTestRun.run(CardboardCutoutGameTests::cardboardCutoutsStructureRotationsMirrorsAndSavedStatesKeepBothHalvesCoherent); }

    @Test void mismatchedCutoutHalvesCannotSurviveOrDuplicateThePrize() { GameTestRun.run(CardboardCutoutGameTests::mismatchedCharacterHalvesCannotFormASurvivingCutoutOrDuplicateItsPrize); }

    // ---- sleeping fox plush ----

    @Test void plushRefusesBlockedCellsMissingSupportAndLowCeilings() { GameTestRun.run(SleepingFoxPlushGameTests::foxRejectsBlockedCellsMissingSupportAndIntersectingCeilings); }

    @Test void plushRefusesEntitiesTheWorldBorderAndTheBuildLimit() { GameTestRun.run(SleepingFoxPlushGameTests::foxRejectsEntitiesWorldBorderAndTopBuildLimitWithoutTakingThePrize); }

    @Test void plushCreativeBreakAndSupportLossLeaveTheNeighbourIntact() { GameTestRun.run(SleepingFoxPlushGameTests::foxCreativeBreakAndSupportLossKeepAdjacentPlushesIntact); }

    @Test void mirroredSavedPlushStaysConnectedAndDropsOnce() { GameTestRun.run(SleepingFoxPlushGameTests::foxMirroredSavedStructuresRemainConnectedAndDropOnce); }

    // ---- glow sticks ----

    @Test void glowSticksRefuseCeilingsUnsupportedFacesAndLava() { GameTestRun.run(GlowStickGameTests::ceilingsUnsupportedSurfacesAndLavaRejectWithoutConsumption); }

    @Test void waterloggedGlowSticksStayLitAndReleaseTheirWater() { GameTestRun.run(GlowStickGameTests::waterloggedColorsRemainLitAndReleaseWaterWhenRemoved); }

    @Test void glowSticksLightTheAirAroundThem() { GameTestRun.run(GlowStickGameTests::placedGlowActuallyLightsNearbyAirAndRemovalDarkensIt); }

    // ---- posters ----

    @Test void waccaPosterPlacesSavesAndGivesItsOwnItemBack() { GameTestRun.run(WaccaPosterGameTests::posterAllFacingsPersistAndRecoverTheSamePrize); }

    @Test void postersRefuseUnsupportedObstructedOverlappingOrCanceledPlacement() { GameTestRun.run(ArcadePosterGameTests::everyArtworkRejectsUnsupportedObstructedOverlappingAndCanceledPlacement); }

    @Test void creativePostersIgnoreForgedArtworkAndDoNotDuplicate() { GameTestRun.run(ArcadePosterGameTests::everyCreativePosterIgnoresForgedArtworkAndDoesNotDuplicate); }

    @Test void posterLosingItsWallDropsItsOwnItem() { GameTestRun.run(ArcadePosterGameTests::everyUnsupportedArtworkDropsItsOwnCollectible); }
}
