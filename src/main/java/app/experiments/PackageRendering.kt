/*
 * Section items render as articles only while the experiment flag is set.
 */
package app.experiments

import flipboard.model.FeedItem

fun FeedItem.shouldRenderPackageAsArticle() = isSection && ExperimentFlags.isExperimentEnabled
