// Fills hTiles x vTiles views (left to right, top to bottom) from a side-by-side frame: the first
// half of the views shows the left eye, the rest the right eye.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D cameraTex;
uniform int hTiles;
uniform int vTiles;

void main() {
    vec2 tiles = vec2(float(hTiles), float(vTiles));
    vec2 tile = min(floor(vTexCoord * tiles), tiles - 1.0);
    vec2 uv = vTexCoord * tiles - tile;
    float rightEye = step(tiles.x * tiles.y * 0.5, tile.y * tiles.x + tile.x);
    gl_FragColor = texture2D(cameraTex, vec2((uv.x + rightEye) * 0.5, uv.y));
}
