/*
 * Builds forty-seven composable lambda instances once and exposes them as module-internal fields,
 * so other code can pass them as content slots. Each field hands a block object, an integer key
 * and a false flag to the Compose runtime's composableLambdaInstance, then casts the result to the
 * function shape its caller expects. Thirty-seven fields take a LazyItemScope receiver, four take
 * a RowScope receiver and six take no receiver. Because the holder is a Kotlin object, the same
 * instances are reused on every composition, and no call order is required.
 */
package com.garsario.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Compose lambda singletons used by the settings screen, each wrapped with its own group key.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SettingsScreenKt` {
    /**
     * The first argument is the group key the runtime uses to identify this lambda in the
     * composition; changing it makes content under it count as a new group, so state remembered
     * there is dropped.
     */
    internal val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(833754838, false, SettingsScreenLambda1) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * lambda_2 takes no receiver, so it fits any slot typed as a plain composable taking Composer
     * and Int; its field number does not match the number in its block's name, so pair fields and
     * blocks by the right-hand side, not by counting.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-645075704, false, SettingsScreenLambda12) as Function2<Composer, Int, Unit>;
    /**
     * In every signature the Composer is the active composition and the trailing Int carries the
     * change flags Compose passes with it; the runtime supplies both when the slot is invoked.
     */
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1311701809, false, SettingsScreenLambda23) as Function2<Composer, Int, Unit>;
    /**
     * The cast checks only the raw Function3 or Function2 interface at run time because type
     * arguments are erased, so a receiver type that does not match the caller is not caught on
     * this line.
     */
    internal val lambda_4: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-2007918946, false, SettingsScreenLambda34) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * Passing false as the second argument creates the instance untracked; that suits a value
     * built once in a val here and never reassigned.
     */
    internal val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(907263037, false, SettingsScreenLambda43) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * lambda_6 is the first of four RowScope fields, with lambda_28, lambda_32 and lambda_33;
     * their content runs inside a Row, where Row-only modifiers such as weight are available.
     */
    internal val lambda_6: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1271256126, false, SettingsScreenLambda44) as Function3<RowScope, Composer, Int, Unit>;
    internal val lambda_7: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-472522276, false, SettingsScreenLambda45) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_8: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1852307589, false, SettingsScreenLambda46) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_9: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1062874394, false, SettingsScreenLambda47) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * From lambda_10 to lambda_27 the block names rise in order from SettingsScreenLambda2 to
     * SettingsScreenLambda20, skipping SettingsScreenLambda12, which lambda_2 holds; for example,
     * lambda_20 maps to SettingsScreenLambda13.
     */
    internal val lambda_10: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-316910919, false, SettingsScreenLambda2) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_11: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1696696232, false, SettingsScreenLambda3) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_12: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1218485751, false, SettingsScreenLambda4) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_13: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-250605827, false, SettingsScreenLambda5) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_14: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1284790843, false, SettingsScreenLambda6) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_15: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-94994470, false, SettingsScreenLambda7) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_16: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1474779783, false, SettingsScreenLambda8) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_17: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(60616887, false, SettingsScreenLambda9) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * The JVM class initializer runs every initializer in this object in a single pass the first
     * time any field is read, so all forty-seven instances exist from then on, including ones a
     * given screen state never shows.
     */
    internal val lambda_18: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1319168426, false, SettingsScreenLambda10) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_19: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1596013557, false, SettingsScreenLambda11) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_20: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-74277570, false, SettingsScreenLambda13) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_21: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1454062883, false, SettingsScreenLambda14) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_22: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1461119100, false, SettingsScreenLambda15) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_23: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1298451526, false, SettingsScreenLambda16) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_24: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1616730457, false, SettingsScreenLambda17) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_25: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1142840169, false, SettingsScreenLambda18) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_26: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1772341814, false, SettingsScreenLambda19) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_27: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(392556501, false, SettingsScreenLambda20) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * lambda_28 sits between LazyItemScope fields but takes a RowScope receiver, so it cannot be
     * passed where a lazy list item body is expected.
     */
    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-611441039, false, SettingsScreenLambda21) as Function3<RowScope, Composer, Int, Unit>;
    internal val lambda_29: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-1122123269, false, SettingsScreenLambda22) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * lambda_30 and lambda_31 are receiver-less like lambda_2 and lambda_3, as are lambda_36 and
     * lambda_37; putting one of them into a LazyItemScope or RowScope slot would not type-check at
     * the caller.
     */
    internal val lambda_30: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-796405939, false, SettingsScreenLambda24) as Function2<Composer, Int, Unit>;
    internal val lambda_31: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1401304892, false, SettingsScreenLambda25) as Function2<Composer, Int, Unit>;
    internal val lambda_32: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1709533258, false, SettingsScreenLambda26) as Function3<RowScope, Composer, Int, Unit>;
    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1418474770, false, SettingsScreenLambda27) as Function3<RowScope, Composer, Int, Unit>;
    internal val lambda_34: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1813775614, false, SettingsScreenLambda28) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_35: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1670038499, false, SettingsScreenLambda29) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_36: Function2<Composer, Int, Unit> =
        composableLambdaInstance(706381082, false, SettingsScreenLambda30) as Function2<Composer, Int, Unit>;
    internal val lambda_37: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2099529667, false, SettingsScreenLambda31) as Function2<Composer, Int, Unit>;
    internal val lambda_38: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-945795012, false, SettingsScreenLambda32) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_39: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1969386971, false, SettingsScreenLambda33) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * lambda_38 and lambda_39 take SettingsScreenLambda32 and SettingsScreenLambda33, then
     * lambda_40 through lambda_47 take SettingsScreenLambda35 through SettingsScreenLambda42;
     * SettingsScreenLambda34 belongs to lambda_4, and SettingsScreenLambda43 to
     * SettingsScreenLambda47 belong to lambda_5 through lambda_9.
     */
    internal val lambda_40: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(589601658, false, SettingsScreenLambda35) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_41: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(2124998328, false, SettingsScreenLambda36) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_42: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(454707201, false, SettingsScreenLambda37) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_43: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-925078112, false, SettingsScreenLambda38) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_44: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(1990103871, false, SettingsScreenLambda39) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_45: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(-769466755, false, SettingsScreenLambda40) as Function3<LazyItemScope, Composer, Int, Unit>;
    internal val lambda_46: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(2145715228, false, SettingsScreenLambda41) as Function3<LazyItemScope, Composer, Int, Unit>;
    /**
     * A new slot needs its own field with a fresh key and a cast that matches its caller's
     * receiver, because nothing in this object lists or indexes the fields.
     */
    internal val lambda_47: Function3<LazyItemScope, Composer, Int, Unit> =
        composableLambdaInstance(765929915, false, SettingsScreenLambda42) as Function3<LazyItemScope, Composer, Int, Unit>
}
