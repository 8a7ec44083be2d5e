function callJS(msg) { document.getElementById('list').innerHTML = mylist.getListContent(); }
function selectJS(id) {
    var old = document.querySelector('.selected');
    if (old) old.classList.remove('selected');
    var li = document.getElementById('li_' + id);
    if (li) li.classList.add('selected');
}
function clickDevice(devid) { mylist.clickDevice(devid); }
// the device links (detail.html?id=) and group headers stay on this page: clickDevice opens the details screen
document.addEventListener('click', function (e) {
    var a = e.target.closest('#list a');
    if (!a) return;
    e.preventDefault();
    if (a.className == 'mui-navigate-right') a.parentNode.classList.toggle('mui-active');
});
document.getElementById('user').textContent = mylist.getUsername() || '';
callJS('');
