document.documentElement.dataset.dmwebPackagedClient = 'true';
