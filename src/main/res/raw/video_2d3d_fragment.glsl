// Backward mapping, hTiles x vTiles views read left to right and top to bottom: a view at position
// p (-0.5..0.5) takes each pixel from the source shifted by p * uGain * d, d the depth there
// (1 nearest). Mirroring flips the source.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D cameraTex;
uniform sampler2D disparityTex;
uniform float uGain;
uniform float mirrorHorizontal;
uniform float mirrorVertical;
uniform int hTiles;
uniform int vTiles;

vec2 mirrored(vec2 uv) {
    return mix(uv, 1.0 - uv, vec2(mirrorHorizontal, mirrorVertical));
}

void main() {
    vec2 tiles = vec2(float(hTiles), float(vTiles));
    vec2 tile = min(floor(vTexCoord * tiles), tiles - 1.0);
    vec2 uv = vTexCoord * tiles - tile;
    float views = tiles.x * tiles.y;
    float position = views > 1.0 ? (tile.y * tiles.x + tile.x) / (views - 1.0) - 0.5 : 0.0;
    float d = texture2D(disparityTex, mirrored(uv)).r;
    gl_FragColor = texture2D(cameraTex, mirrored(vec2(uv.x - position * uGain * d, uv.y)));
}
