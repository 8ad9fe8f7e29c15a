// Forward mapping by ray casting, hTiles x vTiles views read left to right and top to bottom.
// A view at position p (-0.5..0.5, plus viewShift) moves the source pixel of depth d (1 nearest)
// sideways by p * uGain * (d - uConvergence); each pixel takes the nearest source pixel that
// lands on it, marching from the nearest depth to the farthest. Mirroring flips the source.
precision highp float;
varying vec2 vTexCoord;
uniform sampler2D cameraTex;
uniform sampler2D disparityTex;
uniform float mirrorHorizontal;
uniform float mirrorVertical;
uniform float uGain;
uniform float uConvergence;
uniform float viewShift;
uniform int hTiles;
uniform int vTiles;

const int STEPS = 32;

vec2 mirrored(vec2 uv) {
    return mix(uv, 1.0 - uv, vec2(mirrorHorizontal, mirrorVertical));
}

void main() {
    vec2 tiles = vec2(float(hTiles), float(vTiles));
    vec2 tile = min(floor(vTexCoord * tiles), tiles - 1.0);
    vec2 uv = vTexCoord * tiles - tile;
    float views = tiles.x * tiles.y;
    float position = (views > 1.0 ? (tile.y * tiles.x + tile.x) / (views - 1.0) - 0.5 : 0.0) + viewShift;
    float shift = position * uGain;
    vec2 hit = uv;
    for (int i = 0; i <= STEPS; i++) {
        float depth = 1.0 - float(i) / float(STEPS);
        vec2 source = vec2(uv.x - shift * (depth - uConvergence), uv.y);
        if (texture2D(disparityTex, mirrored(source)).r >= depth) {
            hit = source;
            break;
        }
    }
    gl_FragColor = texture2D(cameraTex, mirrored(hit));
}
