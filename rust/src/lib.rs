//! PrivaLor 的本地核心：读取 B 站离线缓存目录，列出条目，按模板给出文件名。
//! Kotlin 经 UniFFI（包 uniffi.privalor_android）调用。

use serde_json::Value;
use std::collections::HashSet;
use std::fs;
use std::path::{Path, PathBuf};
use std::sync::Arc;

uniffi::setup_scaffolding!();

/// 一条缓存条目的完整摘要（字段顺序即 Kotlin 端的读写顺序）。
#[derive(uniffi::Record)]
pub struct EntryInfo {
    pub root: String,
    pub source_root: String,
    pub title: Option<String>,
    pub part: Option<String>,
    pub page: Option<u32>,
    pub avid: Option<i64>,
    pub bvid: Option<String>,
    pub cid: Option<i64>,
    pub season_title: Option<String>,
    pub ep_index: Option<String>,
    pub ep_title: Option<String>,
    pub ep_id: Option<i64>,
    pub quality: String,
    pub quality_rank: Option<u32>,
    pub duration_ms: Option<u64>,
    pub bytes_on_disk: u64,
    pub total_bytes: Option<u64>,
    pub is_completed: bool,
    pub has_audio: bool,
    pub is_bangumi: bool,
    pub problems: Vec<String>,
    pub convertible: bool,
    pub has_cover: bool,
    pub owner_name: Option<String>,
    pub danmaku_count: Option<u64>,
    pub create_stamp_ms: Option<u64>,
    pub width: Option<u32>,
    pub height: Option<u32>,
}

/// 转换前的命名预览；entry_root 与 scan 给出的 root 是同一个字符串。
#[derive(uniffi::Record)]
pub struct NamePreview {
    pub name: String,
    pub entry_root: String,
    pub convertible: bool,
    pub incomplete: bool,
    pub problems: Vec<String>,
    pub video: Option<String>,
    pub audio: Option<String>,
    pub is_legacy: bool,
    pub duration_ms: Option<u64>,
    pub size_bytes: u64,
}

#[derive(uniffi::Record)]
pub struct ScanReport {
    pub entries: Vec<EntryInfo>,
    /// 两级目录下 entry.json 缺失或无法解析的文件夹。
    pub unrecognized: Vec<String>,
}

#[derive(Debug, uniffi::Error)]
pub enum CoreError {
    EntryNotFound { path: String },
}

impl std::fmt::Display for CoreError {
    fn fmt(&self, f: &mut std::fmt::Formatter<'_>) -> std::fmt::Result {
        match self {
            CoreError::EntryNotFound { path } => write!(f, "entry not found: {path}"),
        }
    }
}

impl std::error::Error for CoreError {}

#[derive(uniffi::Object)]
pub struct CacheCore;

#[uniffi::export]
impl CacheCore {
    #[uniffi::constructor]
    pub fn new() -> Arc<Self> {
        Arc::new(CacheCore)
    }

    pub fn scan(&self, roots: Vec<String>) -> ScanReport {
        let (entries, unrecognized) = scan_roots(&roots);
        ScanReport { entries: entries.into_iter().map(|e| e.info).collect(), unrecognized }
    }

    pub fn preview_name(
        &self,
        entry_root: String,
        normal_tpl: String,
        bangumi_tpl: String,
    ) -> Result<NamePreview, CoreError> {
        match load(Path::new(&entry_root), entry_root.clone(), String::new()) {
            Some(e) => Ok(preview(e, &normal_tpl, &bangumi_tpl)),
            None => Err(CoreError::EntryNotFound { path: entry_root }),
        }
    }

    pub fn plan_names(&self, roots: Vec<String>, normal_tpl: String, bangumi_tpl: String) -> Vec<NamePreview> {
        let mut used = HashSet::new();
        let mut out = Vec::new();
        for e in scan_roots(&roots).0 {
            let mut p = preview(e, &normal_tpl, &bangumi_tpl);
            // 重名依次加 " (2)"、" (3)"…
            let mut n = 2;
            let base = p.name.clone();
            while used.contains(&p.name) {
                p.name = format!("{base} ({n})");
                n += 1;
            }
            used.insert(p.name.clone());
            out.push(p);
        }
        out
    }
}

/// 解析后的条目：对外的 EntryInfo 加上命名和转换要用的内部信息。
struct Entry {
    info: EntryInfo,
    legacy: bool,
    video: Option<String>,
    audio: Option<String>,
    stream_bytes: u64,
    date: Option<String>,
}

/// dir 下满足 keep 的路径，按路径排序；读不了的目录为空。
fn sorted_paths(dir: &Path, keep: impl Fn(&Path) -> bool) -> Vec<PathBuf> {
    let mut v: Vec<PathBuf> = fs::read_dir(dir)
        .map(|rd| rd.flatten().map(|d| d.path()).filter(|p| keep(p)).collect())
        .unwrap_or_default();
    v.sort();
    v
}

fn sorted_dirs(dir: &Path) -> Vec<PathBuf> {
    sorted_paths(dir, Path::is_dir)
}

/// 每个存在的根下两级目录各算一个候选；重复到达的目录只记一次。
fn scan_roots(roots: &[String]) -> (Vec<Entry>, Vec<String>) {
    let mut seen = HashSet::new();
    let (mut entries, mut bad) = (Vec::new(), Vec::new());
    for root in roots {
        let rp = Path::new(root);
        if !rp.is_dir() {
            continue;
        }
        for d in sorted_dirs(rp).iter().flat_map(|d1| sorted_dirs(d1)) {
            if !seen.insert(fs::canonicalize(&d).unwrap_or_else(|_| d.clone())) {
                continue;
            }
            let s = d.to_string_lossy().into_owned();
            match load(&d, s.clone(), root.clone()) {
                Some(e) => entries.push(e),
                None => bad.push(s),
            }
        }
    }
    entries.sort_by(|a, b| Path::new(&a.info.root).cmp(Path::new(&b.info.root)));
    bad.sort_by(|a, b| Path::new(a).cmp(Path::new(b)));
    (entries, bad)
}

fn get<'a>(v: &'a Value, path: &[&str]) -> Option<&'a Value> {
    path.iter().try_fold(v, |v, k| v.get(k)).filter(|v| !v.is_null())
}

fn text(v: &Value, path: &[&str]) -> Option<String> {
    match get(v, path)? {
        Value::String(s) => Some(s.clone()),
        Value::Number(n) => Some(n.to_string()),
        _ => None,
    }
}

// 数字也接受字符串形式，如 "123"。
fn int(v: &Value, path: &[&str]) -> Option<i64> {
    match get(v, path)? {
        Value::Number(n) => n.as_i64().or_else(|| n.as_f64().map(|f| f as i64)),
        Value::String(s) => s.trim().parse().ok(),
        _ => None,
    }
}

fn uint(v: &Value, path: &[&str]) -> Option<u64> {
    int(v, path).and_then(|n| u64::try_from(n).ok())
}

fn u32_of(v: &Value, path: &[&str]) -> Option<u32> {
    int(v, path).and_then(|n| u32::try_from(n).ok())
}

fn dir_bytes(p: &Path) -> u64 {
    let Ok(rd) = fs::read_dir(p) else { return 0 };
    rd.flatten()
        .map(|d| match d.file_type() {
            Ok(t) if t.is_dir() => dir_bytes(&d.path()),
            Ok(t) if t.is_file() => d.metadata().map(|m| m.len()).unwrap_or(0),
            _ => 0,
        })
        .sum()
}

fn is_blv(p: &Path) -> bool {
    p.is_file() && p.extension().is_some_and(|x| x.eq_ignore_ascii_case("blv"))
}

fn blv_files(dir: &Path) -> Vec<PathBuf> {
    sorted_paths(dir, is_blv)
}

/// 流目录：<entry>/<type_tag>，否则第一个含 video.m4s 或 *.blv 的子目录。
fn stream_dir(dir: &Path, type_tag: Option<&str>) -> Option<PathBuf> {
    if let Some(t) = type_tag.filter(|t| !t.is_empty()) {
        let p = dir.join(t);
        if p.is_dir() {
            return Some(p);
        }
    }
    sorted_dirs(dir)
        .into_iter()
        .find(|d| d.join("video.m4s").is_file() || !blv_files(d).is_empty())
}

fn file_size(p: &Path) -> u64 {
    fs::metadata(p).map(|m| m.len()).unwrap_or(0)
}

/// 读入一个条目目录；entry.json 缺失或不是 JSON 对象时返回 None。
fn load(dir: &Path, root: String, source_root: String) -> Option<Entry> {
    let j: Value = serde_json::from_slice(&fs::read(dir.join("entry.json")).ok()?).ok()?;
    if !j.is_object() {
        return None;
    }
    let is_bangumi = get(&j, &["ep"]).is_some_and(Value::is_object);
    let is_completed = get(&j, &["is_completed"]).and_then(Value::as_bool).unwrap_or(false);
    let sd = stream_dir(dir, get(&j, &["type_tag"]).and_then(Value::as_str));
    let abs = |p: PathBuf| std::path::absolute(&p).unwrap_or(p).to_string_lossy().into_owned();
    let video = sd.as_ref().map(|d| d.join("video.m4s")).filter(|p| p.is_file());
    let audio = sd.as_ref().map(|d| d.join("audio.m4s")).filter(|p| p.is_file());
    let blvs = sd.as_deref().map(blv_files).unwrap_or_default();
    let legacy = int(&j, &["media_type"]) == Some(1) || (video.is_none() && !blvs.is_empty());
    let stream_bytes = video.iter().chain(audio.iter()).chain(blvs.iter()).map(|p| file_size(p)).sum();
    let convertible = video.is_some() || (legacy && !blvs.is_empty());

    let mut problems = Vec::new();
    if !convertible {
        problems.push("缺少视频流".to_string());
    }
    if !legacy && audio.is_none() {
        problems.push("缺少音频流".to_string());
    }
    if !is_completed {
        problems.push("未下完".to_string());
    }
    if legacy {
        problems.push("老格式".to_string());
    }

    let title = text(&j, &["title"]);
    let create_stamp_ms = uint(&j, &["time_create_stamp"]);
    let info = EntryInfo {
        root,
        source_root,
        part: text(&j, &["page_data", "part"]).or_else(|| text(&j, &["ep", "index_title"])),
        page: u32_of(&j, &["page_data", "page"]).or_else(|| u32_of(&j, &["ep", "page"])),
        avid: int(&j, &["avid"]).or_else(|| int(&j, &["ep", "av_id"])),
        bvid: text(&j, &["bvid"]).or_else(|| text(&j, &["ep", "bvid"])),
        cid: int(&j, &["page_data", "cid"]).or_else(|| int(&j, &["source", "cid"])),
        season_title: if is_bangumi { title.clone() } else { None },
        ep_index: text(&j, &["ep", "index"]).filter(|_| is_bangumi),
        ep_title: text(&j, &["ep", "index_title"]).filter(|_| is_bangumi),
        ep_id: int(&j, &["ep", "episode_id"]).filter(|_| is_bangumi),
        title,
        quality: text(&j, &["quality_pithy_description"]).unwrap_or_default(),
        quality_rank: u32_of(&j, &["video_quality"]).or_else(|| u32_of(&j, &["prefered_video_quality"])),
        duration_ms: uint(&j, &["total_time_milli"]),
        bytes_on_disk: dir_bytes(dir),
        total_bytes: uint(&j, &["total_bytes"]),
        is_completed,
        has_audio: audio.is_some() || legacy,
        is_bangumi,
        problems,
        convertible,
        has_cover: text(&j, &["cover"]).is_some_and(|c| !c.is_empty()),
        owner_name: text(&j, &["owner_name"]),
        danmaku_count: uint(&j, &["danmaku_count"]),
        create_stamp_ms,
        width: u32_of(&j, &["page_data", "width"]).or_else(|| u32_of(&j, &["ep", "width"])),
        height: u32_of(&j, &["page_data", "height"]).or_else(|| u32_of(&j, &["ep", "height"])),
    };
    Some(Entry {
        info,
        legacy,
        video: video.map(abs),
        audio: audio.map(abs),
        stream_bytes,
        date: create_stamp_ms.map(utc_date),
    })
}

/// 毫秒时间戳转 UTC 的 yyyy-MM-dd（Howard Hinnant 的 civil_from_days）。
fn utc_date(ms: u64) -> String {
    let z = (ms / 86_400_000) as i64 + 719_468;
    let era = z.div_euclid(146_097);
    let doe = z - era * 146_097;
    let yoe = (doe - doe / 1460 + doe / 36_524 - doe / 146_096) / 365;
    let doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    let mp = (5 * doy + 2) / 153;
    let d = doy - (153 * mp + 2) / 5 + 1;
    let m = if mp < 10 { mp + 3 } else { mp - 9 };
    let y = yoe + era * 400 + i64::from(m <= 2);
    format!("{y:04}-{m:02}-{d:02}")
}

fn var(e: &Entry, name: &str) -> Option<Option<String>> {
    let i = &e.info;
    Some(match name {
        "title" => i.title.clone(),
        "part" => i.part.clone(),
        "page" => i.page.map(|p| p.to_string()),
        "season" => i.season_title.clone(),
        "episode" => i.ep_title.clone(),
        "index" => i.ep_index.clone(),
        "quality" => Some(i.quality.clone()),
        "avid" => i.avid.map(|a| a.to_string()),
        "bvid" => i.bvid.clone(),
        "date" => e.date.clone(),
        _ => return None,
    })
}

/// 展开 {name} 与 {name:N}（左补零到 N 位）；缺值为空，未知变量原样保留。
fn render(tpl: &str, e: &Entry) -> String {
    let mut out = String::new();
    let mut rest = tpl;
    while let Some(open) = rest.find('{') {
        out.push_str(&rest[..open]);
        let after = &rest[open + 1..];
        let Some(close) = after.find('}') else {
            rest = &rest[open..];
            break;
        };
        let inner = &after[..close];
        if inner.contains('{') {
            // "{{title}" 这类：前面的 { 原样保留，从下一个 { 重新开始。
            out.push('{');
            rest = after;
            continue;
        }
        let (name, width) = match inner.split_once(':') {
            Some((n, w)) => (n, w.parse::<usize>().ok()),
            None => (inner, Some(0)),
        };
        match (var(e, name), width) {
            (Some(v), Some(w)) => {
                let v = v.unwrap_or_default();
                if !v.is_empty() {
                    out.push_str(&"0".repeat(w.saturating_sub(v.chars().count())));
                    out.push_str(&v);
                }
            }
            _ => out.push_str(&rest[open..open + close + 2]),
        }
        rest = &after[close + 1..];
    }
    out.push_str(rest);
    out
}

/// 非法字符与控制字符换成 _，连续空格并为一个，去掉两端空格和点。
fn file_safe(s: &str) -> String {
    let mut out = String::new();
    for c in s.chars() {
        let c = if c.is_control() || "\\/:*?\"<>|".contains(c) { '_' } else { c };
        if !(c == ' ' && out.ends_with(' ')) {
            out.push(c);
        }
    }
    out.trim_matches(|c| c == ' ' || c == '.').to_string()
}

fn preview(e: Entry, normal_tpl: &str, bangumi_tpl: &str) -> NamePreview {
    let tpl = if e.info.is_bangumi { bangumi_tpl } else { normal_tpl };
    let mut name = file_safe(&render(tpl, &e));
    if name.is_empty() {
        name = Path::new(&e.info.root)
            .file_name()
            .map(|n| n.to_string_lossy().into_owned())
            .unwrap_or_else(|| e.info.root.clone());
    }
    NamePreview {
        name,
        convertible: e.info.convertible,
        incomplete: !e.info.is_completed,
        is_legacy: e.legacy,
        duration_ms: e.info.duration_ms,
        size_bytes: e.stream_bytes,
        video: e.video,
        audio: e.audio,
        entry_root: e.info.root,
        problems: e.info.problems,
    }
}
