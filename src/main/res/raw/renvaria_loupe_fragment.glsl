precision mediump float;
varying vec2 v_texCoord;
uniform sampler2D s_texture;
uniform sampler2D s_mask;

void main()
{
    vec4 color = texture2D(s_texture, v_texCoord);
    gl_FragColor = vec4(color.rgb, color.a * texture2D(s_mask, v_texCoord).a);
}
