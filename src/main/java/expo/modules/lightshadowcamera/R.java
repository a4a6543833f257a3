package expo.modules.lightshadowcamera;

public final class R {
  private R() {}
}
