/*
 * Describes a media notification as an Expo record built from a JavaScript object, with the
 * defaults set here for its title, text, button labels and playback flags.
 */
package app.elbelio.castlab.mediaforeground

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class ForegroundOptions : Record {
  @Field var title: String = "CastLab"
  @Field var text: String = ""
  @Field var isPlaying: Boolean = false
  @Field var showControls: Boolean = false
  @Field var playLabel: String = "Play"
  @Field var pauseLabel: String = "Pause"
  @Field var stopLabel: String = "Stop"
  @Field var prevLabel: String = "Previous"
  @Field var nextLabel: String = "Next"
  /**
   * Position and duration are in milliseconds, held as Double.
   */
  @Field var positionMs: Double = 0.0
  @Field var durationMs: Double = 0.0
  @Field var artworkUri: String = ""
}
