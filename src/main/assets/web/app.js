"use strict";
// The page's side of the RoomLabNative bridge that MainActivity adds.
const bridge = window.RoomLabNative;
const heading = "量房 App 本地性能诊断";
const $ = (id) => document.getElementById(id);

function applyInsets(insets) {
  document.body.style.paddingTop = insets.top + "px";
  document.body.style.paddingBottom = insets.bottom + "px";
}
applyInsets(JSON.parse(bridge.systemInsets()));
window.addEventListener("roomlab-insets", (event) => applyInsets(event.detail));

bridge.setSystemBarColors("#FFFFFF", "#E8E9EC");
bridge.startDiagnostic("startup");
window.addEventListener("roomlab-resume", () => bridge.startDiagnostic("resume"));

function reportText() {
  return heading + "\n" + JSON.stringify(JSON.parse(bridge.diagnosticReport()), null, 2);
}
$("sample").onclick = () => bridge.startDiagnostic("manual");
$("stop").onclick = () => bridge.stopDiagnostic();
$("report").onclick = () => { $("diagnostic").textContent = reportText(); };
$("copy").onclick = () => bridge.copyDiagnostic(reportText());

$("refresh").onchange = (event) => bridge.setRefreshPolicy(event.target.checked ? "window120" : "default");
window.addEventListener("roomlab-refresh-policy-result", (event) => {
  if (!event.detail.ok) $("refresh").checked = false;
});

function exportProject(action) {
  const project = { name: $("name").value, notes: $("notes").value };
  const bytes = new TextEncoder().encode(JSON.stringify(project));
  let binary = "";
  for (const byte of bytes) binary += String.fromCharCode(byte);
  bridge[action]("p" + Date.now(), (project.name || "项目") + ".json", "application/json", btoa(binary));
}
$("save").onclick = () => exportProject("save");
$("share").onclick = () => exportProject("share");
window.addEventListener("roomlab-file-result", (event) => { $("fileStatus").textContent = event.detail.message; });

$("open").onchange = async (event) => {
  const file = event.target.files[0];
  if (!file) return;
  try {
    const project = JSON.parse(await file.text());
    if (typeof project.name !== "string" || typeof project.notes !== "string") throw new Error();
    $("name").value = project.name;
    $("notes").value = project.notes;
  } catch (error) {
    alert("这不是量房项目文件");
  }
  event.target.value = "";
};
$("photo").onchange = (event) => {
  const file = event.target.files[0];
  if (file) $("preview").src = URL.createObjectURL(file);
};

window.addEventListener("roomlab-back", () => {
  if (confirm("退出量房 App 测试？")) bridge.exit();
});
