function byId(id) { return document.getElementById(id); }
function callJS(msg) { byId('msg').textContent = msg; }
function login() {
    callJS(mylogin.attemptLogin(byId('account').value, byId('password').value, byId('remember').checked));
}
byId('account').value = mylogin.getUsername() || '';
byId('password').value = mylogin.getPass() || '';
byId('remember').checked = mylogin.isRememberKey();
