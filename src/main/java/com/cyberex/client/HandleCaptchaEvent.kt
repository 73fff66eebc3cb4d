/*
 * Passes a captcha request from a still-current tunnel process on to handleCaptchaSolve.
 */
package com.cyberex.client

internal suspend fun TunnelManager.handleCaptchaEvent(
  identity: TunnelManager.ProcessIdentity,
  event: TunnelEventParser.Event,
) {
  if (!isCurrent(identity)) return
  // Throws if the event is not a CaptchaRequest.
  val captcha = event as TunnelEventParser.Event.CaptchaRequest

  handleCaptchaSolve(captcha.mode, captcha.redirectUri, captcha.sessionToken, identity)
}
