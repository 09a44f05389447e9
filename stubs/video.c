/* Stand-in for the native video module, on FFmpeg. */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswscale/swscale.h>

#define JNI(type, name, ...) JNIEXPORT type JNICALL Java_dev_talratia_video_##name(JNIEnv *env, jobject self, __VA_ARGS__)

/* A writer is its output; opaque holds the last packet until its end is known. */
JNI(jlong, H264Mp4Writer_create, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    AVFormatContext *fmt = NULL;
    avformat_alloc_output_context2(&fmt, NULL, "mp4", name);
    if (avio_open(&fmt->pb, name, AVIO_FLAG_WRITE) < 0) avformat_free_context(fmt), fmt = NULL;
    else fmt->opaque = av_packet_alloc();
    (*env)->ReleaseStringUTFChars(env, path, name);
    return (jlong)fmt;
}

static int write_held(AVFormatContext *fmt, int64_t endUs) {
    AVPacket *held = fmt->opaque;
    held->duration = endUs - held->pts;
    av_packet_rescale_ts(held, AV_TIME_BASE_Q, fmt->streams[0]->time_base);
    return av_interleaved_write_frame(fmt, held);
}

JNI(jboolean, H264Mp4Writer_appendPacket, jlong handle, jbyteArray bytes, jlong ptsUs, jboolean keyframe) {
    AVFormatContext *fmt = (void *)handle;
    AVPacket *held = fmt->opaque;
    if (fmt->nb_streams && write_held(fmt, ptsUs) < 0) return 0;
    av_new_packet(held, (*env)->GetArrayLength(env, bytes));
    (*env)->GetByteArrayRegion(env, bytes, 0, held->size, (jbyte *)held->data);
    held->pts = held->dts = ptsUs;
    held->flags = keyframe ? AV_PKT_FLAG_KEY : 0;
    if (fmt->nb_streams) return 1;
    /* The decoder gives the picture size that the header needs. */
    AVCodecContext *c = avcodec_alloc_context3(NULL);
    int ok = keyframe && avcodec_open2(c, avcodec_find_decoder(AV_CODEC_ID_H264), NULL) >= 0
        && avcodec_send_packet(c, held) >= 0 && c->width > 0
        && !avcodec_parameters_from_context(avformat_new_stream(fmt, NULL)->codecpar, c)
        && avformat_write_header(fmt, NULL) >= 0;
    avcodec_free_context(&c);
    if (!ok) av_packet_unref(held);
    return ok;
}

JNI(void, H264Mp4Writer_finishFile, jlong handle, jlong durationUs) {
    AVFormatContext *fmt = (void *)handle;
    if (fmt->nb_streams && write_held(fmt, durationUs) >= 0) av_write_trailer(fmt);
}

JNI(void, H264Mp4Writer_destroy, jlong handle) {
    AVFormatContext *fmt = (void *)handle;
    av_packet_free((AVPacket **)&fmt->opaque);
    avio_closep(&fmt->pb);
    avformat_free_context(fmt);
}

static AVFormatContext *open_video(JNIEnv *env, jstring path, int *stream) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    AVFormatContext *fmt = NULL;
    if (avformat_open_input(&fmt, name, NULL, NULL) < 0
            || (*stream = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) < 0)
        avformat_close_input(&fmt), (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), name);
    (*env)->ReleaseStringUTFChars(env, path, name);
    return fmt;
}

JNI(jlongArray, VideoFileReader_inspectFile, jstring path) {
    int s;
    AVFormatContext *fmt = open_video(env, path, &s);
    if (!fmt) return NULL;
    AVStream *st = fmt->streams[s];
    jlong info[] = {st->codecpar->width, st->codecpar->height,
        av_rescale_q(st->duration, st->time_base, AV_TIME_BASE_Q)};
    avformat_close_input(&fmt);
    jlongArray result = (*env)->NewLongArray(env, 3);
    (*env)->SetLongArrayRegion(env, result, 0, 3, info);
    return result;
}

JNI(jintArray, VideoFileReader_readFrame, jstring path, jlong timeUs) {
    int s;
    AVFormatContext *fmt = open_video(env, path, &s);
    if (!fmt) return NULL;
    int64_t t = av_rescale_q_rnd(timeUs, AV_TIME_BASE_Q, fmt->streams[s]->time_base, AV_ROUND_DOWN);
    AVCodecContext *c = avcodec_alloc_context3(NULL);
    avcodec_parameters_to_context(c, fmt->streams[s]->codecpar);
    avcodec_open2(c, avcodec_find_decoder(c->codec_id), NULL);
    AVPacket *packet = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    jintArray result = NULL;
    for (int more = 1; more && !result;) {
        more = av_read_frame(fmt, packet) >= 0;
        if (!more || packet->stream_index == s) avcodec_send_packet(c, more ? packet : NULL);
        av_packet_unref(packet);
        while (!result && avcodec_receive_frame(c, frame) >= 0) {
            if (frame->pts > t || t >= frame->pts + frame->pkt_duration) continue;
            int w = frame->width, h = frame->height;
            struct SwsContext *sws = sws_getContext(w, h, frame->format, w, h, AV_PIX_FMT_RGB32, 0, NULL, NULL, NULL);
            result = (*env)->NewIntArray(env, w * h);
            jint *pixels = (*env)->GetIntArrayElements(env, result, NULL);
            sws_scale(sws, (void *)frame->data, frame->linesize, 0, h, (void *)&pixels, (int[]){4 * w});
            (*env)->ReleaseIntArrayElements(env, result, pixels, 0);
            sws_freeContext(sws);
        }
    }
    av_frame_free(&frame);
    av_packet_free(&packet);
    avcodec_free_context(&c);
    avformat_close_input(&fmt);
    if (!result) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "No frame at that time");
    return result;
}
