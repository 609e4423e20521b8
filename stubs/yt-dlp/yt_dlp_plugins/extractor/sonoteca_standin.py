# STAND-IN: the YouTube stand-in (stubs/servers/.../YouTubeServer.kt) as yt-dlp sees it. yt-dlp can't
# reach YouTube here; with stubs/yt-dlp on PYTHONPATH, this plugin answers YouTube watch and playlist
# links from the stand-in at $SONOTECA_YOUTUBE (http://127.0.0.1:8766 by default), whose media yt-dlp
# then downloads and ffmpeg converts as usual.
import os

from yt_dlp.extractor.common import InfoExtractor

BASE = os.environ.get('SONOTECA_YOUTUBE', 'http://127.0.0.1:8766')


class StandInVideoIE(InfoExtractor):
    IE_NAME = 'youtube:standin'
    _VALID_URL = r'https?://(?:www\.)?youtube\.com/watch\?v=(?P<id>[\w-]+)'

    def _real_extract(self, url):
        video_id = self._match_id(url)
        d = self._download_json(f'{BASE}/api/watch?v={video_id}', video_id)
        formats = [{'url': a['url'], 'format_id': f"audio{a['bitrate']}", 'ext': a['format'],
                    'vcodec': 'none', 'acodec': 'aac', 'abr': a['bitrate']} for a in d['audio']]
        formats += [{'url': v['url'], 'format_id': f"video{v['height']}", 'ext': v['format'],
                     'vcodec': v['codec'], 'acodec': 'none', 'height': v['height']} for v in d['videoOnly']]
        return {'id': video_id, 'title': d['title'], 'channel': d['channel'], 'uploader': d['channel'],
                'duration': d['duration'], 'thumbnail': d['thumbnail'], 'formats': formats, 'webpage_url': url}


class StandInPlaylistIE(InfoExtractor):
    IE_NAME = 'youtube:standin:playlist'
    _VALID_URL = r'https?://(?:www\.)?youtube\.com/playlist\?list=(?P<id>[\w-]+)'

    def _real_extract(self, url):
        playlist_id = self._match_id(url)
        d = self._download_json(f'{BASE}/api/playlist?list={playlist_id}', playlist_id)
        entries = [self.url_result(i['url'], StandInVideoIE, i['id'], i['name'], duration=i['duration'],
                                   channel=i['uploader'], thumbnails=[{'url': i['thumbnail']}]) for i in d['items']]
        return self.playlist_result(entries, playlist_id, d['name'])
