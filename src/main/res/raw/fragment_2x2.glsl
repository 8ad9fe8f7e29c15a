#extension GL_OES_EGL_image_external : require
// Interlaces a tiled multi-view texture for four- and eight-view panels. The input holds two tiles
// a row, counted row by row from the top left: 2x2 holds 4 views, 2x4 holds 8. Each subpixel
// (red, green, blue) shows the input view of the display view that its position selects.
precision highp float;

uniform samplerExternalOES uViewMxn;
uniform mat4 uSurfaceTextureMat;
uniform vec2 uDisplayResolution;
// Its last row maps (x, y, subpixel, 1), x and y from 0 to 1 over the viewport, to the phase of
// the view pattern; uInterlaceVector is added to the result.
uniform mat4 uInterlaceMatrix;
uniform vec4 uInterlaceVector;
uniform float uNumViews;
// Input view = display view / uDisplayViewsPerInputViews * uViewSkip + uViewOffset.
uniform int uViewOffset;
uniform int uViewSkip;
uniform int uDisplayViewsPerInputViews;
// Height of one tile in quarters of the texture: 2 for 2x2, 1 for 2x4.
uniform float uTexVsize;

varying vec2 vTexCoord;

float inputView(float subpixel) {
    vec2 position = gl_FragCoord.xy / uDisplayResolution;
    float phase = (uInterlaceMatrix * vec4(position, subpixel, 1.0) + uInterlaceVector).w;
    float displayView = floor(fract(phase) * uNumViews);
    float view = floor(displayView / float(uDisplayViewsPerInputViews)) * float(uViewSkip) + float(uViewOffset);
    return mod(view, 8.0 / uTexVsize);
}

vec3 tap(float view) {
    vec2 tile = vec2(mod(view, 2.0), floor(view / 2.0));
    vec2 uv = (tile + vTexCoord) * vec2(0.5, 0.25 * uTexVsize);
    // The texture matrix takes coordinates counted from the bottom.
    return texture2D(uViewMxn, (uSurfaceTextureMat * vec4(uv.x, 1.0 - uv.y, 0.0, 1.0)).xy).rgb;
}

void main() {
    gl_FragColor = vec4(tap(inputView(0.0)).r, tap(inputView(1.0)).g, tap(inputView(2.0)).b, 1.0);
}
