#extension GL_OES_EGL_image_external : require
// Interlaces a tiled texture for a 9-view panel under slanted lenses (InterlacingParameters3X3).
// For each subpixel it finds where its lens sends it, seen from the viewer's face, and shows the
// tile of that view. Lengths are in mm, from the panel's centre.
precision highp float;

uniform samplerExternalOES uViewMxn;
uniform mat4 uSurfaceTextureMat;
uniform vec2 uDisplayResolution;   // surface, pixels
uniform vec2 uPanel;               // panel, pixels
uniform float uNumViews;           // views a lens; 1 shows the centre tile only (2D)
uniform float uOffsetX;            // lens offset, pixels
uniform vec2 uPOverD;              // pixel pitch over subpixel width and height
uniform vec2 uSubpixel;            // subpixel width and height
uniform float uPixelPitch;
uniform float uS;                  // relative error of the lens pitch
uniform vec2 uTheta;               // cos and sin of the lens sheet's rotation
uniform float uN;                  // refractive index between lens and pixels
uniform float uDOverN;             // that layer's thickness over uN
uniform int uPerPixelCorrection;   // 1: parallax for each pixel, 0: the panel centre's for all
uniform vec2 uFaceXY;              // viewer's face
uniform float uFaceZ;
uniform float uPeelOffset;         // lens phase offset, in lens pitches
uniform int uCenterView;           // tile seen straight through the lens
uniform vec2 uLevels;              // black and white point
uniform int uColorInversion;
uniform vec2 uTiles;               // tile columns and rows
uniform vec2 uTileOrigin[16];      // top-left corner of each tile, texture units from the top

varying vec2 vTexCoord;

float tileOf(float subpixel) {
    vec2 pixel = floor(vec2(gl_FragCoord.x + uOffsetX, uDisplayResolution.y - gl_FragCoord.y));
    vec2 position = vec2((pixel.x * uPOverD.x + subpixel + 0.5) * uSubpixel.x,
                         (pixel.y * uPOverD.y + 0.5) * uSubpixel.y) - 0.5 * uPanel * uPixelPitch;
    float across = dot(position, uTheta);
    float along = position.y * uTheta.x - position.x * uTheta.y;
    // The lens sits above the pixel in a layer of index uN: the ray to the face leaves it at an
    // angle (Snell), which shifts the point of the lens that the pixel is seen through.
    vec2 ray = (uPerPixelCorrection != 0 ? position : vec2(0.0)) - uFaceXY;
    float sinInside = dot(ray, uTheta) / length(vec3(ray, uFaceZ)) / uN;
    float shift = uDOverN * uN * sinInside / sqrt(1.0 - sinInside * sinInside);
    // A lens spans uNumViews subpixels and moves one subpixel sideways a subpixel row.
    float lensPitch = uNumViews * uSubpixel.x * (1.0 + uS);
    float phase = fract((across + shift - along * uSubpixel.x / uSubpixel.y) / lensPitch + uPeelOffset);
    float view = floor(phase * uNumViews);
    return mod(view - floor(uNumViews * 0.5) + float(uCenterView), uTiles.x * uTiles.y);
}

vec3 tap(float tile) {
    vec2 origin = uTileOrigin[0];
    for (int i = 1; i < 16; i++) {
        if (abs(float(i) - tile) < 0.5) {
            origin = uTileOrigin[i];
        }
    }
    vec2 uv = origin + vTexCoord / uTiles;
    // The texture matrix takes coordinates counted from the bottom.
    return texture2D(uViewMxn, (uSurfaceTextureMat * vec4(uv.x, 1.0 - uv.y, 0.0, 1.0)).xy).rgb;
}

void main() {
    vec3 color = vec3(tap(tileOf(0.0)).r, tap(tileOf(1.0)).g, tap(tileOf(2.0)).b);
    if (uColorInversion != 0) {
        color = 1.0 - color;
    }
    gl_FragColor = vec4(mix(vec3(uLevels.x), vec3(uLevels.y), color), 1.0);
}
