/*
 * Holds one shared instance of each composable lambda the reading screens pass as content. Each
 * instance is created once when the object initialises and then reused, so every composition gets
 * the identical lambda object and Compose can treat those parameters as unchanged. Each field
 * wraps a ReadingUiLambda body with composableLambdaInstance and casts the result to the function
 * shape its call site expects: LazyItemScope content for lazy list items, RowScope content for Row
 * slots, or plain content with no receiver. A field's number does not match its body's number, so
 * go by the initializer when tracing one.
 */
package com.privaria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambda instances used by the reading screens.
 */
internal object ReadingUiSingletons {
    /**
     * The first argument is the group key the runtime uses for this lambda's composition group,
     * and false is passed as the tracked flag. The cast only fixes the static type, so the body
     * must really take a LazyItemScope receiver plus the Composer and the Int change flags.
     */
    val lambda_1: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1549855257, false, ReadingUiLambda1) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(946617222, false, ReadingUiLambda12) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Takes no receiver, so it fits any plain composable slot; the Composer and Int are the
     * runtime's hidden parameters, not values a caller supplies by hand.
     */
    val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1360161439, false, ReadingUiLambda18) as Function2<Composer, Int, Unit>

    val lambda_4: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(668030527, false, ReadingUiLambda19) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_5: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1166477016, false, ReadingUiLambda20) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_6: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1098458421, false, ReadingUiLambda21) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_7: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1317870402, false, ReadingUiLambda22) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_8: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(843844419, false, ReadingUiLambda23) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_9: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(369818436, false, ReadingUiLambda24) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(-1585122976, false, ReadingUiLambda2) as Function2<Composer, Int, Unit>

    val lambda_11: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-104207547, false, ReadingUiLambda3) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_12: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-578233530, false, ReadingUiLambda4) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_13: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-120397656, false, ReadingUiLambda5) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * With a RowScope receiver, this body can only be invoked from a Row-scoped slot, where
     * modifiers such as weight are available.
     */
    val lambda_14: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1855860275, false, ReadingUiLambda6) as Function3<RowScope, Composer, Int, Unit>

    val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1422369652, false, ReadingUiLambda7) as Function3<RowScope, Composer, Int, Unit>

    val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-522486271, false, ReadingUiLambda8) as Function3<RowScope, Composer, Int, Unit>

    val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1641130303, false, ReadingUiLambda9) as Function3<RowScope, Composer, Int, Unit>

    val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(-1695811366, false, ReadingUiLambda10) as Function2<Composer, Int, Unit>

    val lambda_19: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(309902211, false, ReadingUiLambda11) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_20: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1285374133, false, ReadingUiLambda13) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_21: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-205832086, false, ReadingUiLambda14) as Function3<LazyItemScope, Composer, Int, Unit>

    val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(990182120, false, ReadingUiLambda15) as Function3<RowScope, Composer, Int, Unit>

    val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1478229226, false, ReadingUiLambda16) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Built the same way as the other fields; any new entry needs a body whose shape matches the
     * declared function type.
     */
    val lambda_24: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-983994769, false, ReadingUiLambda17) as Function2<Composer, Int, Unit>
}
