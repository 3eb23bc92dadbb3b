package flipboard.model

import app.rx.EventHolder

/**
 * Announces a section whose title changed, so views showing that section can retitle it.
 */
val sectionTitleBus = EventHolder<TocSection>()
