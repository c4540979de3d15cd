/*
 * Holds fixed composable lambdas that fill lazy-list items, each emitting a run of titles, quote
 * bubbles, subtitles and cards in call order. Being properties of an object, each lambda is
 * created once and the same instance is reused on every recomposition. The Ramadan block pairs
 * each Title with the cards of its section, while the night-prayer block places numbered Step rows
 * between helper cards.
 */
package com.privaria.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSeasons {
  /**
   * Emits a single heading taken from the SEASONPLANS constant.
   */
  val lambda_1: @Composable (LazyItemScope.() -> Unit) = {
    Title(SEASONPLANS)
  }

  /**
   * The call order here is the order of the section's content, and each Title heads the cards that
   * follow it up to the next Title. To move a section, move its Title together with its cards.
   */
  val lambda_2: @Composable (LazyItemScope.() -> Unit) = {
    Bubble("<r:ramadan>")
    Bubble("\"... I HAVE FASTED FROM DAWN TILL SUNSET, AND MANY A BLESSING I HAVE RECEIVED FROM ALLAH ...\"")
    ProseCard()
    WhyCard()
    Title("\uD83D\uDCD6 AHKAM OF THE FAST")
    WhoMustCard()
    WhoGetsFdnrCard()
    RulesCard()
    RoutineCard()
    Title("AHKAM OF TARAWIH & QIYAM")
    QiyamCard()
    Title("AHKAM OF I'TIKAF")
    ItikafCard()
    Title("AHKAM OF ZAKAT AL-FITR")
    ZakatCard()
    Title("EID PRAYER & TAKBIR")
    EidCard()
    Title("<r:moon> LAYLATUL QADR")
    LaylatulCard()
    Title("<r:kaaba> UMRAH IN RAMADAN")
    UmrahCard()
    Title(LIVING)
    Sub("The Ramadan examples")
  }

  /**
   * Step numbers are written into the label strings rather than counted. Inserting or removing a
   * step means renumbering every later label by hand. WitrS and QunootCard sit between steps 13,
   * 14 and 15 on purpose, so keep them there when editing.
   */
  val lambda_3: @Composable (LazyItemScope.() -> Unit) = {
    Title(DU_TITLE)
    Bubble("\"... A SUPPLICANT'S DUA IS NOT REJECTED ...\"")
    DuaStarterCard()
    Title(SL_TITLE)
    Bubble("\"... PRAY AT NIGHT WHILE MOST OF MEN ARE ASLEEP... YOU WILL ENTER PARADISE IN PEACE.\"")
    ProseCard()
    Title(WD_TITLE)
    WitrCard()
    WitrHelp()
    NiyyahCard()
    Step("1. STAND UP", "If strong, stand in prayer. - If not, sit on a chair or the floor.")
    Step("2. SAY \"ALLAHU AKBAR\"", "Begin the prayer.")
    Step("3. RECITE AL-FATIHAH", "Read it clearly and without rushing.")
    Step("4. RECITE SURAH", "Recite any Surah or part of the Qur'an such as Surah Al-Ikhlas.")
    Step("5. BOW (RUKU')", "Say \"ALLAHU AKBAR\". Bow and say \"SUBHANA RABBIYAL AZEEM\" twice.")
    Step("6. STAND UP", "Rise up and return to the standing position.")
    Step("7. PRAISE ALLAH", "Say: SAMI ALLAHU LIMAN HAMIDAH. Then raise your hands and say: RABBANA WA-LAKAL HAMD.")
    Step("8. GO DOWN (SUJUD)", "Say \"ALLAHU AKBAR\". Go to prostration.")
    Step("9. PRAISE ALLAH", "Place knees, palms, and forehead on the ground. Say \"SUBHANA RABBIYAL A'LA\" twice.")
    Step("10. SIT BETWEEN PROSTRATIONS", "Sit while saying \"ALLAHU AKBAR\".")
    Step("11. DO THE SECOND PROSTRATION", "Go down again and repeat the prostration.")
    Step("12. STAND UP", "Say \"ALLAHU AKBAR\". End the first raka'ah.")
    Step("13. REPEAT THE EACH RAKAS' TILL FINISH", "Your recitations of the parts of ruku' and sujud can vary with each raka'ah after finishing the second.")
    WitrS("✅ QUNOOT")
    Step("14. SEAL THE PRAYER (RAKA TWO)", "It is sunna to do it (not obligatory).")
    QunootCard()
    Step("15. SALAM", "Recite the tashahhud, then send the prayer upon the Prophet. Finally, recite the Two Salams, turning your face to your right and then to your left.")
    WitrStopCard()
    Sub("AFTER WITR")
    DuaCard()
  }

  val lambda_4: @Composable (LazyItemScope.() -> Unit) = {
  }
}
