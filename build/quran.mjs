// Writes $T/assets/surahs.txt ("n\tname\tmeccan 1|0\tcount") and $T/assets/quran.txt
// ("s\ta\tpage\tjuz\tsajda 1|0\ttext\tplain", plain as Quran.normalize makes it) from quran-json and quran-meta.
import { execFileSync } from 'node:child_process';
import { existsSync, readFileSync, writeFileSync, mkdirSync } from 'node:fs';
import { pathToFileURL } from 'node:url';

const T = process.argv[2] || 'target', out = `${T}/assets`, nm = `${T}/npm/node_modules`;
if (existsSync(`${out}/quran.txt`) && existsSync(`${out}/surahs.txt`)) process.exit(0);
if (!existsSync(`${nm}/quran-meta`) || !existsSync(`${nm}/quran-json`))
  execFileSync('npm', ['install', '--no-save', '--no-audit', '--no-fund', '--prefix', `${T}/npm`,
    'quran-json@3.1.2', 'quran-meta@6.0.17'], { stdio: 'inherit' });
const quran = JSON.parse(readFileSync(`${nm}/quran-json/dist/quran.json`, 'utf8'));
const meta = await import(pathToFileURL(`${nm}/quran-meta/dist/hafs.js`).href);

// Same steps as Quran.normalize (Java's \s is [ \t\n\x0B\f\r]).
const normalize = (t) => t
  .replace(/[\u0610-\u061A\u064B-\u065F\u0670\u06D6-\u06ED]/g, '')
  .replace(/\u0671/g, '\u0627').replace(/\u0640/g, '')
  .replace(/\u0649/g, '\u064A').replace(/\u06CC/g, '\u064A').replace(/\u0629/g, '\u0647').replace(/\u06A9/g, '\u0643')
  .replace(/[ \t\n\x0B\f\r]+/g, ' ').trim();

const surahs = [], lines = [];
let id = 0;
for (const s of quran) {
  surahs.push([s.id, s.name, s.type === 'meccan' ? 1 : 0, s.total_verses].join('\t'));
  for (const v of s.verses) {
    const m = meta.getAyahMeta(++id);
    if (m.surah !== s.id || m.ayah !== v.id) throw new Error(`quran-meta and quran-json differ at ${s.id}:${v.id}`);
    lines.push([s.id, v.id, m.page, m.juz, m.isSajdahAyah ? 1 : 0, v.text, normalize(v.text)].join('\t'));
  }
}
mkdirSync(out, { recursive: true });
writeFileSync(`${out}/surahs.txt`, surahs.join('\n') + '\n');
writeFileSync(`${out}/quran.txt`, lines.join('\n') + '\n');
