// Shows the disparity map as grey in each of the hTiles x vTiles views.
precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D disparityTex;
uniform int hTiles;
uniform int vTiles;

void main() {
    vec2 tiles = vec2(float(hTiles), float(vTiles));
    vec2 uv = vTexCoord * tiles - min(floor(vTexCoord * tiles), tiles - 1.0);
    gl_FragColor = vec4(vec3(texture2D(disparityTex, uv).r), 1.0);
}
