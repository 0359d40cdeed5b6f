/* Stand-in G723Codec JNI library: G.723.1 6.3 kbit/s via libavcodec, decoder for ric.limpid.codec.g723, encoder for server.G723Encoder. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/channel_layout.h>

#define FRAME_BYTES 24
#define FRAME_SAMPLES 240

static AVCodecContext *dec;

static AVCodecContext *open_ctx(int encoder)
{
    const AVCodec *codec = encoder ? avcodec_find_encoder(AV_CODEC_ID_G723_1) : avcodec_find_decoder(AV_CODEC_ID_G723_1);
    AVCodecContext *ctx = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!ctx)
        return NULL;
    av_channel_layout_default(&ctx->ch_layout, 1);
    ctx->sample_rate = 8000;
    if (encoder) {
        ctx->sample_fmt = AV_SAMPLE_FMT_S16;
        ctx->bit_rate = 6300;
    }
    if (avcodec_open2(ctx, codec, NULL) < 0)
        avcodec_free_context(&ctx);
    return ctx;
}

JNIEXPORT void JNICALL Java_ric_limpid_codec_g723_InitDec(JNIEnv *env, jobject self)
{
    avcodec_free_context(&dec);
    dec = open_ctx(0);
}

/* Every whole 24-byte frame of buff gives 240 samples, as floats in the 16-bit range. */
JNIEXPORT jfloatArray JNICALL Java_ric_limpid_codec_g723_Decode(JNIEnv *env, jobject self, jbyteArray buff)
{
    jsize frames = (*env)->GetArrayLength(env, buff) / FRAME_BYTES;
    jfloatArray result = (*env)->NewFloatArray(env, frames * FRAME_SAMPLES);
    float out[FRAME_SAMPLES];
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();

    if (!dec)
        dec = open_ctx(0);
    for (jsize f = 0; f < frames; f++) {
        memset(out, 0, sizeof(out));
        if (dec && av_new_packet(pkt, FRAME_BYTES) == 0) {
            (*env)->GetByteArrayRegion(env, buff, f * FRAME_BYTES, FRAME_BYTES, (jbyte *)pkt->data);
            if (avcodec_send_packet(dec, pkt) == 0 && avcodec_receive_frame(dec, frame) == 0) {
                const int16_t *s = (const int16_t *)frame->data[0];
                for (int i = 0; i < frame->nb_samples && i < FRAME_SAMPLES; i++)
                    out[i] = s[i];
                av_frame_unref(frame);
            }
            av_packet_unref(pkt);
        }
        (*env)->SetFloatArrayRegion(env, result, f * FRAME_SAMPLES, FRAME_SAMPLES, out);
    }
    av_frame_free(&frame);
    av_packet_free(&pkt);
    return result;
}

JNIEXPORT jlong JNICALL Java_server_G723Encoder_open(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)open_ctx(1);
}

/* 240 samples (16-bit, 8 kHz mono) in, one 24-byte frame out (null on failure). */
JNIEXPORT jbyteArray JNICALL Java_server_G723Encoder_encode(JNIEnv *env, jclass cls, jlong handle, jshortArray pcm)
{
    AVCodecContext *enc = (AVCodecContext *)(intptr_t)handle;
    AVFrame *frame = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    jbyteArray result = NULL;

    frame->nb_samples = FRAME_SAMPLES;
    frame->format = AV_SAMPLE_FMT_S16;
    av_channel_layout_default(&frame->ch_layout, 1);
    if (av_frame_get_buffer(frame, 0) == 0) {
        (*env)->GetShortArrayRegion(env, pcm, 0, FRAME_SAMPLES, (jshort *)frame->data[0]);
        if (avcodec_send_frame(enc, frame) == 0 && avcodec_receive_packet(enc, pkt) == 0) {
            result = (*env)->NewByteArray(env, pkt->size);
            (*env)->SetByteArrayRegion(env, result, 0, pkt->size, (const jbyte *)pkt->data);
            av_packet_unref(pkt);
        }
    }
    av_packet_free(&pkt);
    av_frame_free(&frame);
    return result;
}

JNIEXPORT void JNICALL Java_server_G723Encoder_close(JNIEnv *env, jclass cls, jlong handle)
{
    AVCodecContext *enc = (AVCodecContext *)(intptr_t)handle;
    avcodec_free_context(&enc);
}
