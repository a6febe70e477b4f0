/*
 * jnizayan.c - stand-in for the native codec library (libjnizayan) that the
 * app's published build ships.  It does G.711 (PCMU, payload type 0, and
 * PCMA, payload type 8) with RTP framing, for com.selsafen.sip.media.RtpPlayer.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *        -o libjnizayan.so jnizayan.c
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MAX_SLOTS 16
#define RTP_HDR 12
#define CHUNK 512

struct slot {
	int used;
	int pt;
	uint16_t seq;
	uint32_t ts;
	uint32_t ssrc;
};

static struct slot slots[MAX_SLOTS];

/* G.711 u-law (ITU-T G.711, bias 0x84, clip 32635) */
static uint8_t ulaw_enc(int16_t pcm)
{
	int s = pcm, sign = 0, seg, mask;
	if (s < 0) { s = -s; sign = 0x80; }
	if (s > 32635) s = 32635;
	s += 0x84;
	for (seg = 7, mask = 0x4000; seg > 0 && !(s & mask); seg--, mask >>= 1)
		;
	return (uint8_t)~(sign | (seg << 4) | ((s >> (seg + 3)) & 0x0f));
}

static int16_t ulaw_dec(uint8_t u)
{
	int t;
	u = ~u;
	t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
	return (int16_t)((u & 0x80) ? 0x84 - t : t - 0x84);
}

/* G.711 A-law (ITU-T G.711, segments, even bits inverted with 0x55) */
static uint8_t alaw_enc(int16_t pcm)
{
	int s = pcm, sign = 0x80, seg, mask;
	uint8_t a;
	if (s < 0) { s = -s - 1; sign = 0; }
	if (s > 32767) s = 32767;
	for (seg = 7, mask = 0x4000; seg > 0 && !(s & mask); seg--, mask >>= 1)
		;
	a = (uint8_t)((seg << 4) | ((s >> (seg ? seg + 3 : 4)) & 0x0f));
	return (uint8_t)((a | sign) ^ 0x55);
}

static int16_t alaw_dec(uint8_t a)
{
	int t, seg;
	a ^= 0x55;
	t = (a & 0x0f) << 4;
	seg = (a & 0x70) >> 4;
	if (seg == 0) t += 8;
	else t = (t + 0x108) << (seg - 1);
	return (int16_t)((a & 0x80) ? t : -t);
}

static struct slot *get_slot(jint h)
{
	return (h >= 0 && h < MAX_SLOTS && slots[h].used) ? &slots[h] : NULL;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_prepare(JNIEnv *env, jobject self, jobject context, jshortArray key)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_open(JNIEnv *env, jobject self, jint codec, jint sessionId, jint modes, jstring mediaFormat)
{
	for (int i = 0; i < MAX_SLOTS; i++) {
		if (slots[i].used)
			continue;
		uint32_t r = (uint32_t)time(NULL) * 2654435761u ^ (uint32_t)getpid() << 16 ^ (uint32_t)clock() ^ (uint32_t)(i * 0x9e3779b9u) ^ (uint32_t)sessionId;
		slots[i].used = 1;
		slots[i].pt = codec & 0xff;
		slots[i].seq = (uint16_t)(r >> 7);
		slots[i].ts = r * 69069u + 1;
		slots[i].ssrc = r;
		return i;
	}
	return -1;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_close(JNIEnv *env, jobject self, jint call)
{
	if (!get_slot(call))
		return -1;
	memset(&slots[call], 0, sizeof slots[call]);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_encode(JNIEnv *env, jobject self, jint info, jshortArray data, jint samples, jbyteArray buffer, jint pcm, jint timestamp, jint parameters)
{
	struct slot *s = get_slot(info);
	jshort in[CHUNK];
	jbyte hdr[RTP_HDR], enc[CHUNK];
	jint inLen = (*env)->GetArrayLength(env, data), outLen = (*env)->GetArrayLength(env, buffer);
	jint count = pcm;

	if (!s || count <= 0 || samples < 0 || outLen < RTP_HDR || samples > inLen)
		return 0;
	if (count > inLen - samples) count = inLen - samples;
	if (count > outLen - RTP_HDR) count = outLen - RTP_HDR;

	hdr[0] = (jbyte)0x80;
	hdr[1] = (jbyte)(s->pt & 0x7f);
	hdr[2] = (jbyte)(s->seq >> 8); hdr[3] = (jbyte)s->seq;
	for (int i = 0; i < 4; i++) {
		hdr[4 + i] = (jbyte)(s->ts >> (24 - 8 * i));
		hdr[8 + i] = (jbyte)(s->ssrc >> (24 - 8 * i));
	}
	(*env)->SetByteArrayRegion(env, buffer, 0, RTP_HDR, hdr);
	s->seq++;
	s->ts += (uint32_t)timestamp;

	for (jint done = 0; done < count; done += CHUNK) {
		jint n = count - done < CHUNK ? count - done : CHUNK;
		(*env)->GetShortArrayRegion(env, data, samples + done, n, in);
		for (jint i = 0; i < n; i++)
			enc[i] = (jbyte)(s->pt == 8 ? alaw_enc(in[i]) : ulaw_enc(in[i]));
		(*env)->SetByteArrayRegion(env, buffer, RTP_HDR + done, n, enc);
	}
	return RTP_HDR + count;
}

JNIEXPORT jint JNICALL Java_com_selsafen_sip_media_RtpPlayer_decode(JNIEnv *env, jobject self, jint info, jbyteArray data, jshortArray buffer, jint parameters)
{
	jint len = (*env)->GetArrayLength(env, data), outLen = (*env)->GetArrayLength(env, buffer);
	jbyte hdr[RTP_HDR], enc[CHUNK];
	jshort out[CHUNK];
	int pt, off, count;

	if (len < RTP_HDR)
		return 0;
	(*env)->GetByteArrayRegion(env, data, 0, RTP_HDR, hdr);
	if (((uint8_t)hdr[0] >> 6) != 2)
		return 0;
	pt = hdr[1] & 0x7f;
	if (pt != 0 && pt != 8)
		pt = (parameters >> 16) & 0xff;
	off = RTP_HDR + 4 * (hdr[0] & 0x0f);
	count = len - off;
	if (count <= 0)
		return 0;
	if (count > outLen) count = outLen;

	for (int done = 0; done < count; done += CHUNK) {
		int n = count - done < CHUNK ? count - done : CHUNK;
		(*env)->GetByteArrayRegion(env, data, off + done, n, enc);
		for (int i = 0; i < n; i++)
			out[i] = pt == 8 ? alaw_dec((uint8_t)enc[i]) : ulaw_dec((uint8_t)enc[i]);
		(*env)->SetShortArrayRegion(env, buffer, done, n, out);
	}
	return count;
}
