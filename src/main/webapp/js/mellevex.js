/*
 * The handlers that the generated HTML names: the type-ahead inputs (TypeAheadInputMacro), the
 * save-list-as form (ListSaveForm) and the link-to-folder form (FolderToolbox.printFolderFwdForm).
 */

// True once a target folder was chosen; the link-to-folder form names it in a script of its own.
var folderSelected = false;

/*
 * Type-ahead. Each handler takes (first, id, [false,] rangeID): the false marks a .lst file.
 */
function taQuery(id, args) {
    var isCfg = args[2] === false;
    var input = document.getElementById(id), sel = document.getElementById(id + 'sel');
    var xhr = new XMLHttpRequest(), prefix = input.value;
    xhr.open('GET', '/iface/typeAhead.jsp?' + (isCfg ? 'cFile=' : 'cQueryMode=TADB&cField=') + encodeURIComponent(args[isCfg ? 3 : 2])
        + '&cPrefix=' + encodeURIComponent(prefix) + '&cQueryLimit=10'
        + (sel.getAttribute('iscaseinsensitive') ? '&cCaseInsensitive=true' : ''));
    xhr.onload = function () {
        if (input.value != prefix) return; // an answer to an older query
        var lines = xhr.responseText.replace(/\r/g, '').split('\n');
        sel.options.length = 0;
        if (lines[0] == 'OK' || lines[0] == 'LIMITED') {
            for (var i = 1; i < lines.length; i++) {
                if (lines[i] != '') sel.options[sel.options.length] = new Option(lines[i], lines[i]);
            }
        }
        sel.onclick = function () { taPick(id); };
        sel.style.display = sel.options.length ? 'block' : 'none';
    };
    xhr.send();
}

// Runs the input's onchangefuncstr once a value is taken that differs from the last one taken.
function taCommit(input) {
    if (input.taCommitted === undefined) input.taCommitted = input.getAttribute('origvalue');
    if (input.value == input.taCommitted) return;
    input.taCommitted = input.value;
    var func = input.getAttribute('onchangefuncstr');
    if (func) new Function(func)();
}

function taPick(id) {
    var input = document.getElementById(id), sel = document.getElementById(id + 'sel');
    if (sel.selectedIndex < 0) return;
    input.value = sel.value;
    sel.style.display = 'none';
    taCommit(input);
}

function onTAChange(event, id) {
    taQuery(id, arguments);
}

function onTAFocus(isInput, id) {
    if (isInput) taQuery(id, arguments);
}

function onTABlur(elem, id) {
    setTimeout(function () {
        var input = document.getElementById(id), sel = document.getElementById(id + 'sel');
        if (document.activeElement == input || document.activeElement == sel) return;
        sel.style.display = 'none';
        if (sel.getAttribute('isrestrictive')) {
            var known = input.value == input.getAttribute('origvalue');
            for (var i = 0; i < sel.options.length; i++) known = known || sel.options[i].value == input.value;
            if (!known) input.value = input.getAttribute('origvalue');
        }
        taCommit(input);
    }, 200);
}

function onTASelKeyUp(event, id) {
    if (event.keyCode == 13) {
        taPick(id);
    } else if (event.keyCode == 27) {
        document.getElementById(id + 'sel').style.display = 'none';
        document.getElementById(id).focus();
    }
}

/*
 * The save-list-as form: the name is only for a new list, and the list's fields and sorts go along.
 */
function updateSavForm(what) {
    var form = document.forms.savForm, list = document.forms.listForm;
    if (!form) return;
    form.elements.cListName.disabled = form.elements.savetype.value != 'new';
    var names = ['cFields', 'cSorts'];
    for (var i = 0; list && i < names.length; i++) {
        var input = form.elements[names[i]];
        if (!input) {
            input = document.createElement('input');
            input.type = 'hidden';
            input.name = names[i];
            form.appendChild(input);
        }
        input.value = list.elements[names[i]].value;
    }
}

/*
 * The link-to-folder form.
 */
function setToFolder() {
    var box = document.getElementsByName('cToFolder')[0];
    if (box.type == 'checkbox') box.checked = true;
}

function onFolderSelected() {
    folderSelected = true;
    setToFolder();
    var form = document.getElementsByName('cToFolder')[0].form;
    if (form.elements.cToFolderName.value == '__ADD_NEW__') form.elements.cNewFolderName.focus();
}

// Unticks the checkboxes of that name; true when one was ticked.
function turnOffAll(name) {
    var boxes = document.getElementsByName(name), any = false;
    for (var i = 0; i < boxes.length; i++) {
        any = any || boxes[i].checked;
        boxes[i].checked = false;
    }
    return any;
}

// Shows the page again for the chosen user's folders, linking nothing.
function refresh() {
    var box = document.getElementsByName('cToFolder')[0];
    if (box.type == 'checkbox') box.checked = false;
    box.form.submit();
}
