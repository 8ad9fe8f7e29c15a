// Synthesizes hTiles x vTiles views from a side-by-side frame and its disparity, one view a tile,
// read left to right and top to bottom. View positions span -0.5..0.5 times uGain; the left eye
// sits at -0.5, the right at 0.5, and each view is taken from the nearer eye, shifted by the
// disparity (grey 128 none, one level 1/255 of an eye's width) less the reconvergence.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D cameraTex;
uniform sampler2D disparityTex;
uniform float uGain;
uniform float reconvergence;
uniform int hTiles;
uniform int vTiles;

void main() {
    vec2 tiles = vec2(float(hTiles), float(vTiles));
    vec2 tile = min(floor(vTexCoord * tiles), tiles - 1.0);
    vec2 uv = vTexCoord * tiles - tile;
    float views = tiles.x * tiles.y;
    float position = views > 1.0 ? uGain * ((tile.y * tiles.x + tile.x) / (views - 1.0) - 0.5) : 0.0;
    float d = (texture2D(disparityTex, uv).r * 255.0 - 128.0) / 255.0 - reconvergence;
    float rightEye = step(0.0, position);
    float x = clamp(uv.x - (position - mix(-0.5, 0.5, rightEye)) * d, 0.0, 1.0);
    gl_FragColor = texture2D(cameraTex, vec2((x + rightEye) * 0.5, uv.y));
}
